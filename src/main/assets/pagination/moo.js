/*
 * The reader's page script, loaded first into every chapter page (MooDefine.JAVASCRIPT).
 * It lays the chapter out in columns of the screen width, or as one long page in scroll layout,
 * applies the theme and font size, and calls the reader back through the "Android" bridge
 * (ReaderActivity.WebAppInterface). mooCFI.js, mooHighlight.js and mooLibrary.js add to it.
 *
 * reader_layout as the reader sends it: 0 one column per screen, 1 two columns per screen,
 * 2 scroll, 3 one column in a half-screen view (the second page and the measuring views of the
 * two-column layout).
 */
var moo = (function () {
    var moo = {
        options: {},
        layout: 0,
        columnsPerView: 1
    };

    // Calls a bridge method if the page runs inside the reader.
    moo.call = function (name) {
        var bridge = window.Android;
        if (bridge && typeof bridge[name] === 'function') {
            bridge[name].apply(bridge, Array.prototype.slice.call(arguments, 1));
        }
    };

    // Gap between columns, as MooDefine's PHONE_/TABLET_ SINGLE_/DOUBLE_COLUMN_GAP.
    moo.gap = function () {
        var double = moo.layout === 1 || moo.layout === 3;
        return (moo.options.device === 1 ? 40 : 20) * (double ? 2 : 1);
    };

    // Distance from one column to the next: the view width over the columns it shows.
    moo.columnWidth = function () {
        return window.innerWidth / moo.columnsPerView;
    };

    moo.setThemeFromAndroid = function (theme) {
        var html = document.documentElement;
        html.className = html.className.replace(/\s*moo-theme-\d/g, '') + ' moo-theme-' + (theme || 0);
    };

    // size is a percentage: 110 is MooDefine.DEFAULT_FONT_SIZE.
    moo.setFontSize = function (size) {
        if (size) document.documentElement.style.fontSize = size + '%';
    };

    moo.applyLayout = function (options) {
        var html = document.documentElement, body = document.body, style = body.style;
        moo.options = options;
        moo.layout = options.reader_layout || 0;
        moo.setFontSize(options.font_size);
        moo.setThemeFromAndroid(options.theme);
        html.style.width = '';
        if (moo.layout === 2) {
            moo.columnsPerView = 1;
            html.classList.remove('moo-paginated');
            style.columnCount = style.columnGap = style.height = style.width = '';
            style.paddingLeft = style.paddingRight = '';
            return;
        }
        moo.columnsPerView = moo.layout === 1 ? 2 : 1;
        var gap = moo.gap();
        html.classList.add('moo-paginated');
        style.width = window.innerWidth + 'px';
        style.height = window.innerHeight + 'px';
        style.paddingLeft = style.paddingRight = (gap / 2) + 'px';
        style.columnCount = moo.columnsPerView;
        style.columnGap = gap + 'px';
    };

    // Columns the chapter takes: the column of the right edge of its content, plus one. A
    // two-column screen gets room for one more column, so that a screen may start on any column.
    moo.paginate = function () {
        var count = moo.pageCount();
        if (moo.columnsPerView === 2) {
            document.documentElement.style.width = (count + 1) * moo.columnWidth() + 'px';
        }
        return count;
    };

    moo.pageCount = function () {
        var range = document.createRange(), right = 0;
        range.selectNodeContents(document.body);
        var rects = range.getClientRects();
        for (var i = 0; i < rects.length; i++) {
            if (rects[i].width > 0 || rects[i].height > 0) right = Math.max(right, rects[i].right);
        }
        return Math.max(1, moo.columnAt(right - 1) + 1);
    };

    // The column that shows the horizontal position x of the viewport.
    moo.columnAt = function (x) {
        return Math.max(0, Math.floor((x + window.scrollX) / moo.columnWidth()));
    };

    // The first box of a range, or of its element when the range draws none.
    moo.rectOf = function (range) {
        var rects = range.getClientRects();
        for (var i = 0; i < rects.length; i++) {
            if (rects[i].width > 0 || rects[i].height > 0) return rects[i];
        }
        var node = range.startContainer;
        if (node.nodeType !== 1) node = node.parentNode;
        return node.getBoundingClientRect();
    };

    moo.columnOfRange = function (range) {
        return moo.columnAt(moo.rectOf(range).left + 1);
    };

    moo.topOfRange = function (range) {
        return Math.max(0, Math.round(moo.rectOf(range).top + window.scrollY));
    };

    // Two-column screens start on the column the spine starts on (page_start_position 1: the
    // spine's first column is on the right of the previous spine's last page).
    moo.alignColumn = function (column, count) {
        column = Math.max(0, Math.min(column, count - 1));
        if (moo.columnsPerView === 2) {
            var start = moo.options.page_start_position || 0;
            if (column >= start) column -= (column - start) % 2;
        }
        return column;
    };

    moo.scrollToColumn = function (column) {
        window.scrollTo(column * moo.columnWidth(), 0);
    };

    // Double tap: hands the picture under the finger to the reader's zoom view.
    moo.checkImage = function (x, y) {
        var el = document.elementFromPoint(x, y);
        if (!el) return;
        var src = el.getAttribute('src') || el.getAttribute('xlink:href') || el.getAttribute('href');
        if (/^(img|image)$/i.test(el.tagName) && src) moo.call('getImageSource', src);
    };

    return moo;
})();
