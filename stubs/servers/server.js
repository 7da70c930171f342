// Stands in for the web services the mod calls by fixed address, all on one HTTPS port
// (127.0.0.1:443) for every host name: Fish Audio (fish.js), Cartesia (cartesia.js), Gemini
// (gemini.js) and the profile portal (portal.js). Requests are routed by method and path. Started
// by start.sh, which makes the certificate in .state/.
const fs = require('fs');
const https = require('https');
const path = require('path');
const { WebSocketServer } = require('ws');
const { STATE_DIR, sendJson } = require('./common');
const fish = require('./fish');
const cartesia = require('./cartesia');
const gemini = require('./gemini');
const portal = require('./portal');

const routes = [
  ['POST', /^\/v1\/tts$/, fish.tts],
  ['POST', /^\/model$/, fish.createModel],
  ['POST', /^\/tts\/bytes$/, cartesia.ttsBytes],
  ['POST', /^\/v1beta\/models\/([^/:]+):generateContent$/, gemini.generateContent],
  ['GET', /^\/api\/profiles\/([^/]+)$/, portal.get],
  ['POST', /^\/api\/profiles$/, portal.publish],
  ['POST', /^\/api\/profiles\/([^/]+)\/activate$/, portal.activate],
];

const server = https.createServer({
  key: fs.readFileSync(path.join(STATE_DIR, 'server.key')),
  cert: fs.readFileSync(path.join(STATE_DIR, 'server.pem')),
}, async (req, res) => {
  const pathname = new URL(req.url, 'https://localhost').pathname;
  for (const [method, pattern, handler] of routes) {
    const match = pattern.exec(pathname);
    if (match && req.method === method) {
      try {
        await handler(req, res, match);
      } catch (e) {
        console.error(`${req.method} ${pathname}:`, e);
        if (!res.headersSent) sendJson(res, 500, { error: e.message });
      }
      return;
    }
  }
  sendJson(res, 404, { error: `No such endpoint: ${req.method} ${pathname}` });
});

const sockets = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const refuse = (status, message) => {
    const body = JSON.stringify({ status, message });
    socket.end(`HTTP/1.1 ${status} ${message}\r\nContent-Type: application/json\r\n`
      + `Content-Length: ${Buffer.byteLength(body)}\r\nConnection: close\r\n\r\n${body}`);
  };
  if (new URL(req.url, 'https://localhost').pathname !== '/v1/tts/live') return refuse(404, 'Not Found');
  if (!fish.authorized(req)) return refuse(401, 'Unauthorized');
  sockets.handleUpgrade(req, socket, head, ws => fish.live(ws));
});

server.listen(443, '127.0.0.1', () => console.log('replacement servers listening on https://127.0.0.1:443'));
