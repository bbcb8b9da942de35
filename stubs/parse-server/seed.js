// Seeds the empty stand-in through its REST API with the master key (start.sh runs it).
// Placeholder art is made here: PNGs of one filled ellipse each, and stored (uncompressed) zips.
const fs = require('fs');
const zlib = require('zlib');

const headers = { 'X-Parse-Application-Id': 'sticker-app-id', 'X-Parse-Master-Key': 'sticker-master-key' };
async function api(method, path, body, type) {
  const res = await fetch('http://127.0.0.1:1337/parse/' + path, { method,
    headers: { ...headers, 'Content-Type': type || 'application/json' }, body: type ? body : JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}
const upload = async (name, data, type = 'image/png') =>
  ({ __type: 'File', name: (await api('POST', 'files/' + name, data, type)).name });

const be32 = n => { const b = Buffer.alloc(4); b.writeUInt32BE(n); return b; };
const chunk = (type, data) => {
  const td = Buffer.concat([Buffer.from(type), data]);
  return Buffer.concat([be32(data.length), td, be32(zlib.crc32(td))]);
};
let count = 0;
function png(w, h) { // a new colour each call, on a transparent ground
  const colour = [(count * 97) % 256, (count * 53 + 90) % 256, (count++ * 151 + 40) % 256, 255];
  const bytes = [];
  for (let y = 0; y < h; y++) {
    bytes.push(0);
    for (let x = 0; x < w; x++)
      bytes.push(...(((x + 0.5) / w - 0.5) ** 2 + ((y + 0.5) / h - 0.5) ** 2 <= 0.25 ? colour : [0, 0, 0, 0]));
  }
  const ihdr = Buffer.concat([be32(w), be32(h), Buffer.from([8, 6, 0, 0, 0])]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.from(bytes))), chunk('IEND', Buffer.alloc(0))]);
}
function zip(entries) { // [name, data]; a name ending in "/" (no data) is a folder
  const parts = [], dirs = [];
  let at = 0;
  for (const [name, data = Buffer.alloc(0)] of entries) {
    const n = Buffer.from(name), h = Buffer.alloc(30), d = Buffer.alloc(46);
    h.writeUInt32LE(0x04034b50, 0); h.writeUInt16LE(20, 4); h.writeUInt16LE(0x21, 12);
    h.writeUInt32LE(zlib.crc32(data), 14); h.writeUInt32LE(data.length, 18);
    h.writeUInt32LE(data.length, 22); h.writeUInt16LE(n.length, 26);
    d.writeUInt32LE(0x02014b50, 0); d.writeUInt16LE(20, 4); h.copy(d, 6, 4, 30); d.writeUInt32LE(at, 42);
    parts.push(h, n, data); dirs.push(d, n); at += 30 + n.length + data.length;
  }
  const cd = Buffer.concat(dirs), end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(entries.length, 8); end.writeUInt16LE(entries.length, 10);
  end.writeUInt32LE(cd.length, 12); end.writeUInt32LE(at, 16);
  return Buffer.concat([...parts, cd, end]);
}

const when = { __type: 'Date', iso: '2024-01-01T00:00:00.000Z' };
const packs = [ // groupingID, productIDGoogle, packName, what sets it apart
  ['cats', 'stickers.free.cats', 'Cats', { featured: true }],
  ['dogs', 'stickers.free.dogs', 'Dogs', { new: true }],
  ['birds', 'stickers.paid.birds', 'Birds', {}],
  ['frogs', 'stickers.free.frogs', 'Frogs', { limitedTime: true }],
  ['fish', 'stickers.free.fish', 'Fish', { restrictions: ['US'] }],
];

(async () => {
  await api('PUT', 'config', { params: { packsOrder: ['limitedtime', 'new', 'featured', 'other'],
    androidMinVersion: '1', androidUpdateMessage: 'A new version is available. Please update.' } });
  for (const [i, [g, id, name, extra]] of packs.entries()) {
    const pack = { productIDGoogle: id, packName: name, groupingID: g, inProduction: true, enabledForSale: true,
      featured: false, limitedTime: false, new: false, limitedTimeTaken: 0, restrictions: [],
      tags: [g, 'sticker'], rank: i + 1, thumbnail: await upload(g + '_thumb.png', png(64, 64)),
      previewPortrait: await upload(g + '_portrait.png', png(90, 160)),
      previewLandscape: await upload(g + '_landscape.png', png(160, 90)),
      packDesc: `${name} stickers. `, packDescHref: `<a href="https://example.com/${g}">More about ${name}</a>`,
      copyright: '(c) Example Sticker Makers', ...extra };
    if (pack.featured) {
      pack.featuredBanner = await upload(g + '_banner.png', png(240, 96));
      pack.previewVideo = await upload(g + '_preview.mp4', fs.readFileSync(__dirname + '/assets/preview.mp4'), 'video/mp4');
    }
    await api('POST', 'classes/Pack', pack);
    const files = [['images/'], ['kb_icon@3x.png', png(48, 48)], ['kb_icon_selected@3x.png', png(48, 48)]];
    const meta = {};
    for (const k of [1, 2]) {
      files.push([`images/${g}_${k}.png`, png(128, 128)]);
      meta[`${g}_${k}.png`] = { tags: `${g},${name} ${k}`, linkUrl: `https://example.com/${g}`, linkMessage: `${name} stickers` };
    }
    files.push(['stickers_metadata.json', Buffer.from(JSON.stringify(meta))]);
    await api('POST', 'classes/DownloadPackAndroid', { productIDGoogle: id, lastUpdateDate: when,
      downloadPack: await upload(g + '.zip', zip(files), 'application/zip') });
  }
  for (const [fileName, remove] of [['free_star.png', false], ['free_moon.png', false], ['free_gone.png', true]])
    await api('POST', 'classes/FreeImage', { fileName, packName: 'FreeImages', lastUpdateDate: when,
      image: await upload(fileName, png(128, 128)), remove });
  const all = { '*': true };
  for (const c of ['Pack', 'DownloadPackAndroid', 'FreeImage'])
    await api('PUT', 'schemas/' + c, { classLevelPermissions: { find: all, get: all, count: all,
      create: {}, update: {}, delete: {}, addField: {} } });
  console.log('seeded');
})().catch(e => { console.error(e); process.exit(1); });
