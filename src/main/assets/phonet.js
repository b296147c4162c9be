// Highlight of the letter being read, and the syllables written over the chart tiles.
var m_sHighlightID = "";

function setHighlight(id, folder) {
    var old = document.getElementById(m_sHighlightID);
    if (old) old.className = old.className.replace(" highlight", "");
    var el = document.getElementById(id);
    if (el) {
        el.className += " highlight";
        if (el.scrollIntoViewIfNeeded) el.scrollIntoViewIfNeeded();
    }
    m_sHighlightID = id;
}

// rows: the consonants ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ, columns: the vowels ㅏㅑㅓㅕㅗㅛㅜㅠㅡㅣ
var m_arraySyllables = [
    "가갸거겨고교구규그기",
    "나냐너녀노뇨누뉴느니",
    "다댜더뎌도됴두듀드디",
    "라랴러려로료루류르리",
    "마먀머며모묘무뮤므미",
    "바뱌버벼보뵤부뷰브비",
    "사샤서셔소쇼수슈스시",
    "아야어여오요우유으이",
    "자쟈저져조죠주쥬즈지",
    "차챠처쳐초쵸추츄츠치",
    "카캬커켜코쿄쿠큐크키",
    "타탸터텨토툐투튜트티",
    "파퍄퍼펴포표푸퓨프피",
    "하햐허혀호효후휴흐히"];

document.addEventListener("DOMContentLoaded", function () {
    var imgs = document.getElementsByTagName("img");
    for (var i = 0; i < imgs.length; i++) {
        var m = /^pinyin-(\d+)-(\d+)$/.exec(imgs[i].id);
        if (m) {
            var s = document.createElement("span");
            s.className = "syl";
            s.textContent = m_arraySyllables[m[1] - 1].charAt(m[2] - 1);
            imgs[i].parentNode.appendChild(s);
        }
    }
});
