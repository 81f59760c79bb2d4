// The hub stand-in's library page: lists the works and hands a work's film JSON to the app.
(function () {
  var offline = window.RENSALIN && RENSALIN.offline();
  fetch(offline ? '/offline/library.json' : '/api/offline/library', {credentials: 'include'})
    .then(function (r) { return r.json(); })
    .then(function (lib) {
      var ul = document.getElementById('works');
      lib.cards.forEach(function (card) {
        var li = document.createElement('li'), b = document.createElement('button');
        b.textContent = card.num + ' ' + card.title;
        b.onclick = function () { RENSALIN.play(JSON.stringify(lib.works[card.id])); };
        li.appendChild(b);
        ul.appendChild(li);
      });
    });
})();
