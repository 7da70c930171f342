// Stands in for the Gemini API (https://generativelanguage.googleapis.com):
// POST /v1beta/models/<model>:generateContent with an inline JPEG answers a description of the
// decoded image (its size and main colours). Each key may make 10 requests a minute; more get 429.
const jpeg = require('jpeg-js');
const { keyAllowed, readJson, sendJson } = require('./common');

const REQUESTS_PER_MINUTE = 10;
const WINDOW_MS = 60000;
const recent = new Map();

function error(res, code, status, message) {
  sendJson(res, code, { error: { code, message, status } });
}

/** Records a request for key unless the key already made its allowance in the last minute. */
function withinRate(key) {
  const now = Date.now();
  const times = (recent.get(key) || []).filter(t => now - t < WINDOW_MS);
  recent.set(key, times);
  if (times.length >= REQUESTS_PER_MINUTE) return false;
  times.push(now);
  return true;
}

function colourName(r, g, b) {
  const max = Math.max(r, g, b);
  const min = Math.min(r, g, b);
  const lightness = (max + min) / 510;
  const chroma = (max - min) / 255;
  if (lightness < 0.12) return 'black';
  if (lightness > 0.9) return 'white';
  if (chroma < 0.12) return 'grey';
  let hue;
  if (max === r) hue = ((g - b) / (max - min) + 6) % 6;
  else if (max === g) hue = (b - r) / (max - min) + 2;
  else hue = (r - g) / (max - min) + 4;
  hue *= 60;
  if (hue < 15 || hue >= 345) return 'red';
  if (hue < 45) return lightness < 0.4 ? 'brown' : 'orange';
  if (hue < 70) return 'yellow';
  if (hue < 165) return 'green';
  if (hue < 195) return 'cyan';
  if (hue < 255) return 'blue';
  if (hue < 290) return 'purple';
  return 'pink';
}

function describe(image) {
  const counts = {};
  const sum = [0, 0, 0];
  const pixels = image.width * image.height;
  for (let i = 0; i < pixels * 4; i += 4) {
    const [r, g, b] = [image.data[i], image.data[i + 1], image.data[i + 2]];
    sum[0] += r; sum[1] += g; sum[2] += b;
    const name = colourName(r, g, b);
    counts[name] = (counts[name] || 0) + 1;
  }
  const main = Object.entries(counts).sort((a, b) => b[1] - a[1]).slice(0, 3)
    .filter(([, n]) => n / pixels >= 0.01)
    .map(([name, n]) => `${name} (${Math.round(100 * n / pixels)}%)`);
  const average = '#' + sum.map(s => Math.round(s / pixels).toString(16).padStart(2, '0')).join('');
  const listed = main.length > 1 ? `${main.slice(0, -1).join(', ')} and ${main[main.length - 1]}` : main[0];
  return `The image is ${image.width}x${image.height} pixels. Its main colours are ${listed}; `
    + `the average colour is ${average}.`;
}

async function generateContent(req, res, match) {
  const key = req.headers['x-goog-api-key'];
  if (!keyAllowed('gemini', key)) return error(res, 401, 'UNAUTHENTICATED', 'API key not valid. Please pass a valid API key.');
  if (!withinRate(key.trim())) {
    return error(res, 429, 'RESOURCE_EXHAUSTED', `Quota exceeded: ${REQUESTS_PER_MINUTE} requests per minute for this key.`);
  }
  const model = match[1];
  if (!model.startsWith('gemini-')) return error(res, 404, 'NOT_FOUND', `models/${model} is not found.`);
  const body = await readJson(req);
  const parts = ((body && body.contents) || []).flatMap(c => (c && c.parts) || []);
  const image = parts.find(p => p && p.inlineData);
  if (!image) return error(res, 400, 'INVALID_ARGUMENT', 'The request holds no inlineData image.');
  if (image.inlineData.mimeType !== 'image/jpeg') {
    return error(res, 400, 'INVALID_ARGUMENT', `Unsupported mimeType: ${image.inlineData.mimeType}`);
  }
  let decoded;
  try {
    decoded = jpeg.decode(Buffer.from(image.inlineData.data || '', 'base64'), { useTArray: true, formatAsRGBA: true });
  } catch (e) {
    return error(res, 400, 'INVALID_ARGUMENT', `The image could not be decoded: ${e.message}`);
  }
  sendJson(res, 200, {
    candidates: [{ content: { role: 'model', parts: [{ text: describe(decoded) }] }, finishReason: 'STOP', index: 0 }],
    modelVersion: model,
  });
}

module.exports = { generateContent };
