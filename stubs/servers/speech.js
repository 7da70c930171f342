// Stands in for the voices of Fish Audio and Cartesia: speech is made from the text by espeak-ng and
// converted by sox to 16-bit signed little-endian mono PCM at the asked sample rate.
const { spawn } = require('child_process');

const DEFAULT_VOICE = 'en+f2';
/** Cloned voice models speak with this voice, so a clone is heard to differ from the default. */
const CLONE_VOICE = 'en+m3';
const ESPEAK_WORDS_PER_MINUTE = 175;
/** [bracket] emotion tags are stage directions, not words to speak. */
const TAG = /\[[a-zA-Z][a-zA-Z0-9 _\-]{0,48}\]/g;

/**
 * Resolves with the PCM bytes. speed multiplies the speaking rate; volume multiplies the amplitude.
 */
function synthesize(text, { voice = DEFAULT_VOICE, sampleRate = 44100, speed = 1, volume = 1 } = {}) {
  return new Promise((resolve, reject) => {
    const rate = Math.min(450, Math.max(80, Math.round(ESPEAK_WORDS_PER_MINUTE * speed)));
    const espeak = spawn('espeak-ng', ['-v', voice, '-s', String(rate), '--stdin', '--stdout']);
    const sox = spawn('sox', ['-t', 'wav', '-', '-t', 'raw', '-r', String(sampleRate), '-e', 'signed',
      '-b', '16', '-c', '1', '-L', '-', 'vol', String(volume)]);
    const out = [];
    let errors = '';
    espeak.stdout.pipe(sox.stdin);
    espeak.stderr.on('data', d => { errors += d; });
    sox.stderr.on('data', d => { errors += d; });
    sox.stdout.on('data', d => out.push(d));
    espeak.on('error', reject);
    sox.on('error', reject);
    sox.on('close', code => code === 0
      ? resolve(Buffer.concat(out))
      : reject(new Error(`speech synthesis failed (sox exit ${code}): ${errors.trim()}`)));
    espeak.stdin.end(text.replace(TAG, ' '));
  });
}

/** Wraps PCM s16le mono in a WAV container with exact sizes. */
function wav(pcm, sampleRate) {
  const header = Buffer.alloc(44);
  header.write('RIFF', 0);
  header.writeUInt32LE(36 + pcm.length, 4);
  header.write('WAVEfmt ', 8);
  header.writeUInt32LE(16, 16);
  header.writeUInt16LE(1, 20);
  header.writeUInt16LE(1, 22);
  header.writeUInt32LE(sampleRate, 24);
  header.writeUInt32LE(sampleRate * 2, 28);
  header.writeUInt16LE(2, 32);
  header.writeUInt16LE(16, 34);
  header.write('data', 36);
  header.writeUInt32LE(pcm.length, 40);
  return Buffer.concat([header, pcm]);
}

/** True for text that has something left to speak once the tags are gone. */
function speakable(text) {
  return typeof text === 'string' && text.replace(TAG, ' ').trim().length > 0;
}

module.exports = { synthesize, wav, speakable, DEFAULT_VOICE, CLONE_VOICE };
