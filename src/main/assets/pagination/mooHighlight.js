/*
 * Highlights: the reader's long press selects text under the finger (androidStartHighlight,
 * then androidMoveSelection while the finger moves), lifting the finger reports the selection
 * (highlightActionUp -> Android.getHighlightBasicInfo), and the tooltip's button turns it into
 * spans (ConvertSelectionToHighLight -> Android.getHighlightCFI with the range CFI "P,S,E").
 * Every span of one highlight carries class moo-highlight and data-id; the first also has the id.
 * Coordinates are the page's CSS pixels in the view, as the reader sends them.
 */
var mooHighLight = (function () {
    var mooHighLight = {id: null, anchor: null};

    function caretAt(x, y) {
        return document.caretRangeFromPoint ? document.caretRangeFromPoint(x, y) : null;
    }

    function spansOf(id) {
        return document.querySelectorAll('span.moo-highlight[data-id="' + String(id).replace(/["\\]/g, '\\$&') + '"]');
    }

    // The anchor is the end that stays put while the finger moves the other one.
    function extendTo(x, y) {
        var caret = caretAt(x, y), a = mooHighLight.anchor;
        if (caret && a) window.getSelection().setBaseAndExtent(a.node, a.offset, caret.startContainer, caret.startOffset);
    }

    // True when the moving end (the focus) is the start of the selection.
    function isBackward(sel) {
        var range = sel.getRangeAt(0);
        return !sel.isCollapsed && sel.focusNode === range.startContainer && sel.focusOffset === range.startOffset;
    }

    // startNode and endNode are the CFIs of the page shown and the next one; the point alone
    // finds the text, so they are not needed here.
    mooHighLight.androidStartHighlight = function (startNode, endNode, x, y) {
        var caret = caretAt(x, y), sel = window.getSelection();
        if (!caret) return;
        sel.removeAllRanges();
        sel.collapse(caret.startContainer, caret.startOffset);
        sel.modify('extend', 'forward', 'character');
        mooHighLight.id = null;
        mooHighLight.anchor = {node: sel.anchorNode, offset: sel.anchorOffset};
    };

    mooHighLight.androidMoveSelection = extendTo;
    mooHighLight.androidContinueMoveSelection = extendTo;

    // The finger is lifted: the reader shows its tooltip at the moving end of the selection
    // (node 1: the start, above it; node 0: the end, below it).
    mooHighLight.highlightActionUp = function () {
        var sel = window.getSelection();
        if (!sel.rangeCount || !sel.toString().trim()) {
            mooHighLight.cancelHighlight();
            moo.call('cancelHighlight');
            return;
        }
        if (!mooHighLight.id) mooHighLight.id = 'moo' + Date.now();
        var backward = isBackward(sel), rects = sel.getRangeAt(0).getClientRects();
        var rect = backward ? rects[0] : rects[rects.length - 1];
        moo.call('getHighlightBasicInfo', JSON.stringify({
            id: mooHighLight.id,
            text: sel.toString(),
            node: backward ? 1 : 0,
            position_x: Math.round(backward ? rect.left : rect.right),
            position_y: Math.round(backward ? rect.top : rect.bottom)
        }));
    };

    // A touch while the tooltip shows: on an end of the selection it moves that end again
    // (Android.isHighlighting starts androidContinueMoveSelection), elsewhere it ends the selection.
    mooHighLight.androidContinueHighlight = function (x, y) {
        var sel = window.getSelection();
        if (sel.rangeCount) {
            var range = sel.getRangeAt(0), rects = range.getClientRects();
            var first = rects[0], last = rects[rects.length - 1], near = 30;
            if (first && Math.abs(x - first.left) < near && y > first.top - near && y < first.bottom + near) {
                mooHighLight.anchor = {node: range.endContainer, offset: range.endOffset};
                moo.call('isHighlighting');
                return;
            }
            if (last && Math.abs(x - last.right) < near && y > last.top - near && y < last.bottom + near) {
                mooHighLight.anchor = {node: range.startContainer, offset: range.startOffset};
                moo.call('isHighlighting');
                return;
            }
        }
        mooHighLight.cancelHighlight();
        moo.call('cancelHighlight');
    };

    mooHighLight.ConvertSelectionToHighLight = function () {
        var sel = window.getSelection();
        if (!sel.rangeCount || sel.isCollapsed) return;
        var range = sel.getRangeAt(0), cfi = mooCFI.fromRange(range);
        mooHighLight.wrap(range, mooHighLight.id || 'moo' + Date.now());
        sel.removeAllRanges();
        mooHighLight.anchor = null;
        moo.call('getHighlightCFI', cfi);
    };

    mooHighLight.cancelHighlight = function () {
        window.getSelection().removeAllRanges();
        mooHighLight.id = null;
        mooHighLight.anchor = null;
    };

    // Wraps each piece of text in the range in a span of the highlight.
    mooHighLight.wrap = function (range, id) {
        var root = range.commonAncestorContainer, pieces = [];
        if (root.nodeType !== 1) root = root.parentNode;
        var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT);
        for (var t = walker.nextNode(); t; t = walker.nextNode()) {
            if (!range.intersectsNode(t)) continue;
            var start = t === range.startContainer ? range.startOffset : 0;
            var end = t === range.endContainer ? range.endOffset : t.length;
            if (end > start && /\S/.test(t.data.substring(start, end))) pieces.push([t, start, end]);
        }
        pieces.forEach(function (p, i) {
            var text = p[0];
            if (p[2] < text.length) text.splitText(p[2]);
            if (p[1] > 0) text = text.splitText(p[1]);
            var span = document.createElement('span');
            span.className = 'moo-highlight';
            span.setAttribute('data-id', id);
            if (i === 0) span.id = id;
            text.parentNode.insertBefore(span, text);
            span.appendChild(text);
        });
    };

    // Highlights the reader sends with a chapter (MooCFI highlightStart/highlightEnd).
    mooHighLight.restore = function (highlights) {
        (highlights || []).forEach(function (h) {
            if (!h.start_cfi || !h.end_cfi || spansOf(h.id).length) return;
            var range = mooCFI.rangeBetween(h.start_cfi, h.end_cfi);
            if (range) mooHighLight.wrap(range, h.id);
        });
    };

    mooHighLight.removeSpanById = function (id) {
        Array.prototype.forEach.call(spansOf(id), function (span) {
            var parent = span.parentNode;
            while (span.firstChild) parent.insertBefore(span.firstChild, span);
            parent.removeChild(span);
            parent.normalize();
        });
    };

    // The server's id replaces the one the page made up.
    mooHighLight.renameSpanId = function (oldId, newId) {
        Array.prototype.forEach.call(spansOf(oldId), function (span) {
            span.setAttribute('data-id', newId);
            if (span.id) span.id = newId;
        });
    };

    return mooHighLight;
})();
