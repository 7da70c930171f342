// Stands in for Cartesia (https://api.cartesia.ai): POST /tts/bytes answers the spoken transcript
// as a WAV file.
const { keyAllowed, readJson, sendJson, sendBytes } = require('./common');
const { synthesize, wav, speakable } = require('./speech');

function error(res, status, message) {
  sendJson(res, status, { error: message });
}

async function ttsBytes(req, res) {
  if (!keyAllowed('cartesia', req.headers['x-api-key'])) return error(res, 401, 'Invalid API key');
  if (!req.headers['cartesia-version']) return error(res, 400, 'The Cartesia-Version header is required');
  const body = await readJson(req);
  if (!body || typeof body !== 'object') return error(res, 400, 'Request body must be a JSON object');
  if (!body.model_id) return error(res, 400, 'model_id is required');
  if (!speakable(body.transcript)) return error(res, 400, 'transcript is empty');
  if (!body.voice || body.voice.mode !== 'id' || !body.voice.id) return error(res, 400, 'voice must be {"mode":"id","id":...}');
  const output = body.output_format || {};
  if (output.container !== 'wav') return error(res, 400, `Unsupported container: ${output.container}`);
  if (output.encoding !== 'pcm_s16le') return error(res, 400, `Unsupported encoding: ${output.encoding}`);
  const sampleRate = output.sample_rate;
  if (!Number.isInteger(sampleRate) || sampleRate < 8000 || sampleRate > 48000) return error(res, 400, `Unsupported sample_rate: ${sampleRate}`);
  const config = body.generation_config || {};
  const pcm = await synthesize(body.transcript, { sampleRate, speed: config.speed ?? 1, volume: config.volume ?? 1 });
  sendBytes(res, 'audio/wav', wav(pcm, sampleRate));
}

module.exports = { ttsBytes };
