/*
 * What the reader calls once a page has loaded: moo.paginationManager for a chapter; getScreen for
 * the page that measures the screen; the fixed-layout scroll page's rows (appendSpine,
 * appendSpineByRange, clearIFrameByRange, fixedLayout.stopAudios); and the scribble layer of a
 * fixed-layout page (createSvgDraw ... saveSVG).
 */

// function_mode values the pages answer differently, as MooDefine names them (CALCULATING_MODE...).
moo.MODE = {
    CALCULATING: 1, TEMP: 2, TEMP_INSERT: 201, TEMP_APPEND: 202, PAGINATION_DONE: 3, GET_ID_POSITION: 4,
    JUMP_TO_CFI: 600, TEMP_JUMP_TO_CFI: 605,
    SCROLL_TO_CFI: 700, SCROLL_TO_ID: 701, SCROLL_TO_END: 703, SCROLL_TO_PERCENTAGE: 704
};

// Lays the chapter out and answers with what options.function_mode asks for.
moo.paginationManager = function (json) {
    var o = typeof json === 'string' ? JSON.parse(json) : json, M = moo.MODE, mode = o.function_mode;
    moo.applyLayout(o);
    mooHighLight.restore(o.highlights);
    moo.listen();
    if (moo.layout === 2) return moo.scrollManager(o);

    var count = moo.paginate();
    var bookmarks = moo.positions('bookmarks', o.bookmarks), highlights = moo.positions('highlights', o.highlights);
    var cfiColumn = moo.columnOf(o.jump_cfi ? mooCFI.toRange(o.jump_cfi) : null);
    var idColumn = moo.columnOf(o.jump_id ? moo.rangeOfId(o.jump_id) : null);
    switch (mode) {
        case M.CALCULATING:
            return moo.call('spineInfo', count, bookmarks, highlights);
        case M.TEMP:
            return moo.call('tempSpineInfo', count, bookmarks, highlights, cfiColumn, idColumn);
        case M.TEMP_INSERT:
            return moo.call('insertTempSpineInfo', count, bookmarks, highlights);
        case M.TEMP_APPEND:
            return moo.call('appendTempSpineInfo', count, bookmarks, highlights);
        case M.PAGINATION_DONE:
            return moo.call('getCFIInfo', bookmarks, highlights, cfiColumn);
        case M.GET_ID_POSITION:
            return moo.call('getIdInfo', idColumn);
    }

    // A page to read: 0 shows column `offset`; 600-604 and their temp forms 605-609 jump to a
    // CFI, an id, a column, the start or the end, and tell the reader the column.
    var jump = mode >= M.JUMP_TO_CFI ? (mode - M.JUMP_TO_CFI) % 5 : 2, column = 0;
    if (jump === 0) column = Math.max(cfiColumn - 1, 0);
    else if (jump === 1) column = Math.max(idColumn - 1, 0);
    else if (jump === 2) column = parseInt(o.offset, 10) || 0;
    else if (jump === 4) column = count - 1;
    column = moo.alignColumn(column, count);
    moo.scrollToColumn(column);
    if (mode >= M.TEMP_JUMP_TO_CFI) moo.call('currentSpineInfoForTemp', count, bookmarks, highlights);
    if (mode === M.JUMP_TO_CFI) moo.call('bookmarkPosition', bookmarks);
    if (mode >= M.JUMP_TO_CFI) moo.call('jumpToOffset', column);
    if (o.get_cfi) moo.reportCFI();
    moo.call(moo.layout === 3 ? 'webView2Done' : 'webView1Done');
};

// Scroll layout: 700-704 go to a CFI, an id, the top, the end or a fraction of the chapter.
moo.scrollManager = function (o) {
    var M = moo.MODE, height = document.documentElement.scrollHeight, y = 0, range = null;
    if (o.function_mode === M.SCROLL_TO_CFI && o.jump_cfi) range = mooCFI.toRange(o.jump_cfi);
    if (o.function_mode === M.SCROLL_TO_ID && o.jump_id) range = moo.rangeOfId(o.jump_id);
    if (range) y = moo.topOfRange(range);
    if (o.function_mode === M.SCROLL_TO_END) y = height - window.innerHeight;
    if (o.function_mode === M.SCROLL_TO_PERCENTAGE) y = Math.round((parseFloat(o.offset) || 0) * height);
    y = Math.max(0, Math.min(y, height - window.innerHeight));
    window.scrollTo(0, y);
    moo.call('scrollToPosition', y, height);
    moo.call('bookmarkPositionForScroll', moo.positions('bookmarks', o.bookmarks));
    moo.call('overScrollSwitch', height <= window.innerHeight);
    if (o.get_cfi) moo.getScrollCFI();
    moo.call('webView1Done');
};

moo.reportCFI = function () {
    moo.reportedX = window.scrollX;
    moo.GetBookmarkCFI();
    moo.GetNextBookmarkCFI();
};

moo.rangeOfId = function (id) {
    var el = document.getElementById(id), range = document.createRange();
    if (!el) return null;
    range.selectNode(el);
    return range;
};

// The 1-based column of a range, -1 without one.
moo.columnOf = function (range) {
    return range ? moo.columnOfRange(range) + 1 : -1;
};

// {"bookmarks": [{"id", "position"}]}: the 1-based column of each CFI, or its top in scroll layout.
moo.positions = function (name, list) {
    var result = {};
    result[name] = [];
    (list || []).forEach(function (item) {
        var range = item.cfi ? mooCFI.toRange(item.cfi) : null;
        if (!range) return;
        var position = moo.layout === 2 ? moo.topOfRange(range) : moo.columnOf(range);
        result[name].push({id: item.id, position: position});
    });
    return JSON.stringify(result);
};

// Once per page: turning pages reports the new position (when the reader asked for CFIs), and
// a link to a note in the same chapter opens the note or goes to it.
moo.listen = function () {
    if (moo.listening) return;
    moo.listening = true;
    var timer = null;
    window.addEventListener('scroll', function () {
        clearTimeout(timer);
        if (!moo.options.get_cfi || moo.layout === 2) return;
        timer = setTimeout(function () { if (window.scrollX !== moo.reportedX) moo.reportCFI(); }, 300);
    });
    document.addEventListener('click', function (event) {
        var link = event.target.closest ? event.target.closest('a[href*="#"]') : null;
        if (!link) return;
        var href = link.getAttribute('href'), id = href.substring(href.indexOf('#') + 1);
        var target = document.getElementById(id);
        if (!target || href.charAt(0) !== '#' && link.pathname !== location.pathname) return;
        event.preventDefault();
        var types = (link.getAttribute('epub:type') || '') + ' ' + (target.getAttribute('epub:type') || '');
        if (/noteref|footnote|endnote|rearnote/.test(types)) moo.call('popupFootnote', target.textContent.trim());
        else moo.call('jumpToFootnoteId', id);
    }, true);
};

// The page that measures the reader's views.
function getScreen(orientation) {
    moo.call('getScreen', window.innerWidth, window.innerHeight, orientation);
}

/*
 * Fixed layout in one long scroll: row N holds spine N (or a left/right pair), each in an
 * iframe, one frame high, so the reader scrolls to row N at N times the frame height. Rows out
 * of the loaded range are emptied and keep their height. The page that holds them may set
 * fixedLayout.frameHeight; rows are otherwise one window high.
 */
var fixedLayout = {
    frameHeight: 0,

    row: function (position) {
        var rows = document.getElementById('moo-fixed-rows');
        if (!rows) {
            rows = document.createElement('div');
            rows.id = 'moo-fixed-rows';
            document.body.appendChild(rows);
        }
        while (rows.children.length <= position) {
            var row = document.createElement('div');
            row.className = 'moo-fixed-row';
            row.style.height = (fixedLayout.frameHeight || window.innerHeight) + 'px';
            rows.appendChild(row);
        }
        return rows.children[position];
    },

    // item: {position, content_center} or {position, content_left, content_right}; content is
    // the page's HTML (MooFixedLayoutLoader), empty for a blank row.
    fill: function (item) {
        var row = fixedLayout.row(item.position);
        row.innerHTML = '';
        ['center', 'left', 'right'].forEach(function (side) {
            var content = item['content_' + side];
            if (content === undefined) return;
            var frame = document.createElement('iframe');
            frame.className = 'moo-fixed-' + side;
            frame.srcdoc = content;
            row.appendChild(frame);
        });
    },

    // One audio plays at a time: the pages' own script keeps the playing one in audioObject.
    stopAudios: function () {
        var playing = window.audioObject;
        if (playing && typeof playing.pause === 'function') playing.pause();
        window.audioObject = {};
        var docs = [document];
        Array.prototype.forEach.call(document.querySelectorAll('iframe'), function (frame) {
            try { if (frame.contentDocument) docs.push(frame.contentDocument); } catch (e) { /* other origin */ }
        });
        docs.forEach(function (doc) {
            Array.prototype.forEach.call(doc.querySelectorAll('audio, video'), function (media) { media.pause(); });
        });
    }
};
window.audioObject = window.audioObject || {};

function appendSpine(item) {
    fixedLayout.fill(item);
}

// items: the rows start..end, each as appendSpine takes it.
function appendSpineByRange(start, end, items) {
    (typeof items === 'string' ? JSON.parse(items) : items || []).forEach(fixedLayout.fill);
}

function clearIFrameByRange(start, end) {
    for (var i = start; i <= end; i++) fixedLayout.row(i).innerHTML = '';
}

/*
 * Scribbles on a fixed-layout page: strokes drawn with the finger become paths of an SVG laid
 * over the page, in the colour and width the reader sets.
 */
var mooScribble = {svg: null, group: null, color: 'rgba(233,219,129,0.5)', width: 3, path: null, points: ''};

function createSvgDraw() {
    var s = mooScribble, ns = 'http://www.w3.org/2000/svg';
    if (!s.svg) {
        s.svg = document.createElementNS(ns, 'svg');
        s.svg.setAttribute('class', 'moo-scribble');
        s.svg.setAttribute('width', document.documentElement.scrollWidth);
        s.svg.setAttribute('height', document.documentElement.scrollHeight);
        s.group = document.createElementNS(ns, 'g');
        s.svg.appendChild(s.group);
        document.body.appendChild(s.svg);
        s.svg.addEventListener('pointerdown', function (e) {
            s.path = document.createElementNS(ns, 'path');
            s.path.setAttribute('fill', 'none');
            s.path.setAttribute('stroke', s.color);
            s.path.setAttribute('stroke-width', s.width);
            s.path.setAttribute('stroke-linecap', 'round');
            s.points = 'M' + e.pageX + ' ' + e.pageY;
            s.path.setAttribute('d', s.points);
            s.group.appendChild(s.path);
        });
        s.svg.addEventListener('pointermove', function (e) {
            if (!s.path) return;
            s.points += ' L' + e.pageX + ' ' + e.pageY;
            s.path.setAttribute('d', s.points);
        });
        ['pointerup', 'pointercancel', 'pointerleave'].forEach(function (type) {
            s.svg.addEventListener(type, function () { s.path = null; });
        });
    }
    s.svg.classList.add('moo-drawing');
}

// Drawing stops; the strokes stay on the page.
function destroySvgDraw() {
    if (mooScribble.svg) mooScribble.svg.classList.remove('moo-drawing');
    mooScribble.path = null;
}

function setStrokeWidth(width) {
    mooScribble.width = parseFloat(width) || mooScribble.width;
}

function setCursorColor(color) {
    mooScribble.color = color;
}

function undo() {
    var group = mooScribble.group;
    if (group && group.lastChild) group.removeChild(group.lastChild);
}

function clearAllGroup() {
    var group = mooScribble.group;
    while (group && group.firstChild) group.removeChild(group.firstChild);
}

// The drawing as SVG text, handed to the reader (Android.getScribbleList) when send is true.
function saveSVG(send) {
    var svg = mooScribble.svg ? new XMLSerializer().serializeToString(mooScribble.svg) : '';
    var json = JSON.stringify({svg: svg, strokes: mooScribble.group ? mooScribble.group.childNodes.length : 0});
    if (send) moo.call('getScribbleList', json);
    return json;
}
