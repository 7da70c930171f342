// Stands in for Fish Audio (https://api.fish.audio): POST /v1/tts, the live WebSocket
// /v1/tts/live (MessagePack events start/text/flush/stop in, audio/finish out) and POST /model
// (creates a voice model from uploaded samples; its id then speaks with the clone voice).
const crypto = require('crypto');
const path = require('path');
const { encode, decode } = require('@msgpack/msgpack');
const { STATE_DIR, keyAllowed, bearer, readBody, readJson, sendJson, sendBytes, loadJson, saveJson } = require('./common');
const { synthesize, speakable, DEFAULT_VOICE, CLONE_VOICE } = require('./speech');

const MODELS_FILE = path.join(STATE_DIR, 'fish-models.json');
const models = loadJson(MODELS_FILE, {});

function voiceFor(referenceId) {
  return referenceId && models[referenceId] ? CLONE_VOICE : DEFAULT_VOICE;
}

function authorized(req) {
  return keyAllowed('fish', bearer(req));
}

function error(res, status, message) {
  sendJson(res, status, { status, message });
}

function validRate(rate) {
  return Number.isInteger(rate) && rate >= 8000 && rate <= 48000;
}

/** POST /v1/tts: the whole utterance as raw PCM ("pcm"). */
async function tts(req, res) {
  if (!authorized(req)) return error(res, 401, 'Invalid API key');
  const body = await readJson(req);
  if (!body || typeof body !== 'object') return error(res, 400, 'Request body must be a JSON object');
  if (!speakable(body.text)) return error(res, 400, 'text is required');
  if (body.format !== 'pcm') return error(res, 400, `Unsupported format: ${body.format}`);
  const sampleRate = body.sample_rate ?? 44100;
  if (!validRate(sampleRate)) return error(res, 400, `Unsupported sample_rate: ${sampleRate}`);
  const prosody = body.prosody || {};
  const pcm = await synthesize(body.text, {
    voice: voiceFor(body.reference_id),
    sampleRate,
    speed: prosody.speed ?? 1,
    // Fish gives the volume change in decibels.
    volume: Math.pow(10, (prosody.volume ?? 0) / 20),
  });
  sendBytes(res, 'application/octet-stream', pcm);
}

/**
 * The live session: text is gathered after start and spoken at each flush and at stop, as audio
 * events of about 100 ms each; stop ends with a finish event and closes the socket. A failure
 * ends the session with a finish event whose reason is "error".
 */
function live(ws) {
  let request = null;
  let pending = [];
  let work = Promise.resolve();
  let done = false;
  const send = event => { if (ws.readyState === ws.OPEN) ws.send(encode(event)); };
  const finish = reason => {
    if (done) return;
    done = true;
    send({ event: 'finish', reason });
    ws.close(1000, reason);
  };
  const speakPending = () => {
    const text = pending.join(' ');
    pending = [];
    work = work.then(async () => {
      if (done || !speakable(text)) return;
      const sampleRate = request.sample_rate ?? 44100;
      const pcm = await synthesize(text, { voice: voiceFor(request.reference_id), sampleRate });
      const chunk = sampleRate / 10 * 2;
      for (let i = 0; i < pcm.length; i += chunk) send({ event: 'audio', audio: pcm.subarray(i, i + chunk) });
    });
    work = work.catch(e => { console.error('fish live:', e.message); finish('error'); });
  };
  ws.on('message', data => {
    let message;
    try {
      message = decode(data);
    } catch (e) {
      return finish('error');
    }
    if (!message || done) return;
    if (message.event === 'start') {
      request = message.request || {};
      const format = request.format || 'pcm';
      if (format !== 'pcm' || !validRate(request.sample_rate ?? 44100)) return finish('error');
      if (request.text) pending.push(request.text);
    } else if (!request) {
      finish('error');
    } else if (message.event === 'text') {
      if (typeof message.text === 'string') pending.push(message.text);
    } else if (message.event === 'flush') {
      speakPending();
    } else if (message.event === 'stop') {
      speakPending();
      work = work.then(() => finish('stop'));
    } else {
      finish('error');
    }
  });
}

function parseMultipart(body, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!m) return null;
  const delimiter = Buffer.from('--' + (m[1] || m[2]));
  const fields = {};
  const files = {};
  let at = body.indexOf(delimiter);
  while (at >= 0) {
    const start = at + delimiter.length;
    if (body.subarray(start, start + 2).toString() === '--') break;
    const next = body.indexOf(delimiter, start);
    if (next < 0) break;
    const part = body.subarray(start + 2, next - 2);
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString('utf8');
    const content = part.subarray(split + 4);
    const name = /[;\s]name="([^"]*)"/i.exec(head);
    const fileName = /filename="([^"]*)"/i.exec(head);
    if (name && fileName) (files[name[1]] ||= []).push({ fileName: fileName[1], data: content });
    else if (name) (fields[name[1]] ||= []).push(content.toString('utf8'));
    at = next;
  }
  return { fields, files };
}

/** POST /model: multipart fields title, type, visibility, train_mode, texts and the voices files. */
async function createModel(req, res) {
  if (!authorized(req)) return error(res, 401, 'Invalid API key');
  const form = parseMultipart(await readBody(req), req.headers['content-type']);
  if (!form) return error(res, 400, 'Expected multipart/form-data with a boundary');
  const field = name => (form.fields[name] || [])[0];
  const voices = (form.files.voices || []).filter(v => v.data.length > 0);
  if (!field('title')) return error(res, 400, 'title is required');
  if (voices.length === 0) return error(res, 400, 'At least one voice sample is required in voices');
  const id = crypto.randomBytes(16).toString('hex');
  const model = {
    _id: id,
    type: field('type') || 'tts',
    title: field('title'),
    visibility: field('visibility') || 'public',
    train_mode: field('train_mode') || 'fast',
    state: 'trained',
    texts: form.fields.texts || [],
    samples: voices.map(v => ({ name: v.fileName, bytes: v.data.length })),
    created_at: new Date().toISOString(),
  };
  models[id] = model;
  saveJson(MODELS_FILE, models);
  sendJson(res, 201, model);
}

module.exports = { tts, live, createModel, authorized };
