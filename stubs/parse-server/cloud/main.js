// Cloud functions the app calls (PackRepository).
const isFree = id => typeof id === 'string' && id.includes('free.');

// Free packs answer {downloadPack: <file>}; a paid receipt cannot be checked here (no store key).
Parse.Cloud.define('VerifyReceipt', async ({ params }) => {
  if (!isFree(params.productID)) throw new Parse.Error(141, 'Receipt cannot be verified');
  const row = await new Parse.Query('DownloadPackAndroid')
    .equalTo('productIDGoogle', params.productID).first({ useMasterKey: true });
  if (!row) throw new Parse.Error(141, 'No download for ' + params.productID);
  return { downloadPack: row.get('downloadPack') };
});

// Counts on the Pack row how often a limited-time pack was taken; the app ignores the answer.
Parse.Cloud.define('UpdateLimitedTime', async ({ params }) => {
  const pack = await new Parse.Query('Pack')
    .equalTo('productIDGoogle', params.productID).first({ useMasterKey: true });
  if (!pack || !pack.get('limitedTime')) return { updated: false };
  pack.increment('limitedTimeTaken');
  await pack.save(null, { useMasterKey: true });
  return { updated: true, limitedTimeTaken: pack.get('limitedTimeTaken') };
});
