// Shared script of the three game pages. MainActivity offers its bridge as window.Android and runs
// muteGame() when it pauses and unmuteGame() when it resumes.
function setMuted(muted) {
    document.querySelectorAll('audio, video').forEach(function (media) {
        media.muted = muted;
    });
}

function muteGame() {
    setMuted(true);
}

function unmuteGame() {
    setMuted(false);
}

// The "Done" button ends the game.
function endGame() {
    Android.hideBanner();
    Android.showInter();
    Android.showNextGames();
}

window.addEventListener('load', function () {
    Android.hidepanel();
    Android.showBanner();
    Android.showOneSignal();
});
