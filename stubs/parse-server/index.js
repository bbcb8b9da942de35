// The Parse backend stand-in on 127.0.0.1:1337: Parse under /parse, the country lookup at /country.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const url = 'http://127.0.0.1:1337/parse';
// [first address, prefix length, country]; loopback is "US"; other addresses answer ''.
const ranges = [['127.0.0.0', 8, 'US'], ['10.0.0.0', 8, 'GB'], ['192.168.0.0', 16, 'DE']];
const num = ip => ip.split('.').reduce((a, b) => a * 256 + Number(b), 0);
function country(ip) {
  ip = String(ip).replace(/^::ffff:/, '');
  if (ip === '::1') return 'US';
  if (!/^\d+\.\d+\.\d+\.\d+$/.test(ip)) return '';
  const hit = ranges.find(([base, bits]) => Math.floor(num(ip) / 2 ** (32 - bits)) === num(base) / 2 ** (32 - bits));
  return hit ? hit[2] : '';
}

(async () => {
  const server = new ParseServer({
    appId: 'sticker-app-id',
    clientKey: 'sticker-client-key',
    masterKey: 'sticker-master-key',
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
    serverURL: url,
    publicServerURL: url,
    cloud: __dirname + '/cloud/main.js',
    filesAdapter: new FSFilesAdapter(),
  });
  await server.start();
  const app = express();
  app.get('/country', (req, res) => res.type('text/plain').send(country(req.socket.remoteAddress)));
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1');
})();
