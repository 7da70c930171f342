// Stands in for the Verity profile portal (the host names of the config defaults:
// profiles-portal.example, profiles.example, ugc-profiles.example, profile-portal.example):
// GET /api/profiles/{ID}, POST /api/profiles, POST /api/profiles/{ID}/activate. Profiles are kept
// in a JSON file, .state/profiles.json, first copied from profiles-seed.json.
const fs = require('fs');
const path = require('path');
const { STATE_DIR, readJson, sendJson, loadJson, saveJson } = require('./common');

const DATA_FILE = path.join(STATE_DIR, 'profiles.json');
if (!fs.existsSync(DATA_FILE)) {
  fs.mkdirSync(path.dirname(DATA_FILE), { recursive: true });
  fs.copyFileSync(path.join(__dirname, 'profiles-seed.json'), DATA_FILE);
}
/** The id format the mod accepts (after trimming and upper-casing). */
const ID = /^[A-Z0-9][A-Z0-9_-]{1,63}$/;
const TEXT_FIELDS = ['customName', 'fishVoiceId', 'identity', 'customRules', 'author'];

const profiles = () => loadJson(DATA_FILE, []);

function find(list, match) {
  const id = decodeURIComponent(match[1]).trim().toUpperCase();
  return list.find(p => p.id === id);
}

function notFound(res, match) {
  sendJson(res, 404, { error: `No profile with id ${decodeURIComponent(match[1])}` });
}

function get(req, res, match) {
  const profile = find(profiles(), match);
  if (!profile) return notFound(res, match);
  sendJson(res, 200, profile);
}

/** A new id in the portal's style, such as VFA-629. */
function newId(list) {
  const letters = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ';
  for (;;) {
    const id = Array.from({ length: 3 }, () => letters[Math.floor(Math.random() * 26)]).join('')
      + '-' + String(Math.floor(Math.random() * 1000)).padStart(3, '0');
    if (ID.test(id) && !list.some(p => p.id === id)) return id;
  }
}

/** Stores the posted profile under a new id; the portal owns id and downloads. */
async function publish(req, res) {
  const body = await readJson(req);
  if (!body || typeof body !== 'object' || Array.isArray(body)) {
    return sendJson(res, 400, { error: 'The profile must be a JSON object' });
  }
  const list = profiles();
  const profile = { id: newId(list) };
  for (const field of TEXT_FIELDS) profile[field] = typeof body[field] === 'string' ? body[field].trim() : '';
  if (!profile.customName) return sendJson(res, 400, { error: 'customName is required' });
  profile.hue = Number.isInteger(body.hue) ? Math.min(360, Math.max(0, body.hue)) : 0;
  profile.downloads = 0;
  list.push(profile);
  saveJson(DATA_FILE, list);
  sendJson(res, 201, profile);
}

/** Counts one more download of the profile. */
function activate(req, res, match) {
  const list = profiles();
  const profile = find(list, match);
  if (!profile) return notFound(res, match);
  profile.downloads = (profile.downloads || 0) + 1;
  saveJson(DATA_FILE, list);
  sendJson(res, 200, { id: profile.id, downloads: profile.downloads });
}

module.exports = { get, publish, activate };
