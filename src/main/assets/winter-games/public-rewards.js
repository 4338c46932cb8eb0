// Shared by the hub and the stand-in game pages: which games play for a public reward (publicRewards in the
// hub's query) and the winter-games-action links each kind of game sends.
var winterQuery = new URLSearchParams((window.parent || window).location.search);

function winterIsPublic(game) {
  return (winterQuery.get('publicRewards') || '').split(',').indexOf(game) >= 0;
}

// Proofs travel as unpadded base64url of their JSON.
function winterProof(proof) {
  return btoa(unescape(encodeURIComponent(JSON.stringify(proof)))).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
}

function winterSend(message) { parent.postMessage(message, location.origin); }

function winterStart(game) {
  winterSend({ action: winterIsPublic(game) ? 'winter-games-action://public/start/' + game
    : game === 'chef' ? 'winter-games-action://chef/start' : 'winter-games-action://pilot/start/' + game });
}

function winterFinish(game, runId, proof) {
  winterSend({ action: winterIsPublic(game) ? 'winter-games-action://public/finish/' + game + '/' + runId + '/' + winterProof(proof)
    : game === 'chef' ? 'winter-games-action://chef/finish/' + runId + '/' + proof.moves.join('')
    : 'winter-games-action://pilot/finish/' + game + '/' + runId + '/' + winterProof(proof) });
}

// Dial i turned (3 - angle) % 3 times brings every dial to zero.
function winterDialMoves(angles) {
  var moves = [];
  angles.forEach(function (angle, i) { for (var k = 0; k < (3 - angle) % 3; k++) moves.push(i); });
  return moves;
}

function winterOnReply(handle) {
  addEventListener('message', function (e) {
    if (e.origin !== location.origin) return;
    document.getElementById('out').textContent = JSON.stringify(e.data);
    handle(e.data);
  });
}
