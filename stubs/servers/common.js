// Shared helpers of the replacement servers (see server.js): the state folder, the accepted API
// keys, request bodies, JSON answers and small JSON data files.
const fs = require('fs');
const path = require('path');

const STATE_DIR = path.join(__dirname, '.state');
const KEYS = JSON.parse(fs.readFileSync(path.join(__dirname, 'keys.json'), 'utf8'));

/** True when key is one of the keys listed for service in keys.json. */
function keyAllowed(service, key) {
  return typeof key === 'string' && (KEYS[service] || []).includes(key.trim());
}

/** The token of an "Authorization: Bearer <token>" header, or undefined. */
function bearer(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  return m ? m[1] : undefined;
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

/** The body parsed as JSON, or undefined when it is not JSON. */
async function readJson(req) {
  try {
    return JSON.parse((await readBody(req)).toString('utf8'));
  } catch (e) {
    return undefined;
  }
}

function sendJson(res, status, value) {
  const body = Buffer.from(JSON.stringify(value));
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': body.length });
  res.end(body);
}

function sendBytes(res, contentType, bytes) {
  res.writeHead(200, { 'Content-Type': contentType, 'Content-Length': bytes.length });
  res.end(bytes);
}

function loadJson(file, fallback) {
  return fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8')) : fallback;
}

/** Writes through a temporary file so a reader never sees half a file. */
function saveJson(file, value) {
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file + '.tmp', JSON.stringify(value, null, 2));
  fs.renameSync(file + '.tmp', file);
}

module.exports = { STATE_DIR, keyAllowed, bearer, readBody, readJson, sendJson, sendBytes, loadJson, saveJson };
