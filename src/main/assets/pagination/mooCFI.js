/*
 * EPUB CFIs of positions in the chapter, in the form the reader stores after its "/6/N!" spine
 * step (MooReaderManager.parseCFI): "/4/2/1:0" is the first character of the first text in the
 * first element of <body>. Even steps count elements (2 is the first), odd steps the text before,
 * between or after them, ":n" is a character offset in that text. A range is "P,S,E": the path of
 * the element holding both ends, then each end's path below it (MooEpubManager.parseHighlightCFI).
 * The reader's own highlight spans are looked through, so a CFI stays the same after highlighting.
 */
var mooCFI = (function () {
    var mooCFI = {};

    function isMark(node) {
        return node.nodeType === 1 && node.classList.contains('moo-highlight');
    }

    function isText(node) {
        return node.nodeType === 3 || node.nodeType === 4;
    }

    // Children as the book wrote them: the content of a highlight span stands in its place.
    function children(el) {
        var list = [];
        for (var c = el.firstChild; c; c = c.nextSibling) {
            if (isMark(c)) list = list.concat(children(c));
            else if (c.nodeType === 1 || isText(c)) list.push(c);
        }
        return list;
    }

    function parentOf(node) {
        var p = node.parentNode;
        while (p && isMark(p)) p = p.parentNode;
        return p;
    }

    // The node's step in its parent, and for text the characters before it in the same run.
    function stepOf(node) {
        var elements = 0, chars = 0, kids = children(parentOf(node));
        for (var i = 0; kids[i] !== node; i++) {
            if (kids[i].nodeType === 1) { elements++; chars = 0; } else chars += kids[i].length;
        }
        return isText(node) ? {step: elements * 2 + 1, chars: chars} : {step: elements * 2 + 2};
    }

    mooCFI.elementPath = function (el) {
        var path = '';
        for (; el && el !== document.documentElement; el = parentOf(el)) path = '/' + stepOf(el).step + path;
        return path;
    };

    // CFI of a DOM position (container and offset, as in a Range).
    mooCFI.fromPoint = function (node, offset) {
        if (isText(node)) {
            var s = stepOf(node);
            return mooCFI.elementPath(parentOf(node)) + '/' + s.step + ':' + (s.chars + offset);
        }
        var child = node.childNodes[offset];
        if (child) {
            if (isText(child) || isMark(child)) return mooCFI.fromPoint(child, 0);
            if (child.nodeType === 1) return mooCFI.elementPath(child);
            return mooCFI.fromPoint(node, offset + 1);
        }
        var kids = children(node), last = kids[kids.length - 1];
        if (last && isText(last)) return mooCFI.fromPoint(last, last.length);
        if (isMark(node)) return mooCFI.fromPoint(node.parentNode, indexIn(node) + 1);
        var count = kids.filter(function (c) { return c.nodeType === 1; }).length;
        return mooCFI.elementPath(node) + '/' + (count * 2 + 1) + ':0';
    };

    // The path part of a CFI: without "epubcfi(", the spine part before "!", assertions in [].
    function clean(cfi) {
        cfi = String(cfi).replace(/^\s*epubcfi\(/, '').replace(/\)\s*$/, '');
        return cfi.substring(cfi.indexOf('!') + 1).replace(/\[[^\]]*\]/g, '');
    }

    // The DOM position of a CFI path: {node, offset}, offset null for an element; null if the
    // chapter has no such position.
    mooCFI.toPoint = function (cfi) {
        var parts = clean(cfi).split(':');
        if (parts[0].charAt(0) !== '/') return null;
        var steps = parts[0].split('/').filter(Boolean).map(Number);
        var offset = parts.length > 1 ? parseInt(parts[1], 10) : 0;
        var node = document.documentElement;
        for (var i = 0; i < steps.length; i++) {
            var kids = children(node), n = steps[i], elements = 0, run = [], next = null;
            for (var k = 0; k < kids.length && next === null; k++) {
                if (kids[k].nodeType === 1) {
                    elements++;
                    if (elements * 2 === n) next = kids[k];
                    else if (elements * 2 > n) break;
                } else if (elements * 2 + 1 === n) run.push(kids[k]);
            }
            if (n % 2 === 1) return pointInRun(run, offset, node, kids[k]);
            if (!next) return null;
            node = next;
        }
        return {node: node, offset: null};
    };

    function pointInRun(run, offset, parent, following) {
        for (var i = 0; i < run.length; i++) {
            if (offset <= run[i].length || i === run.length - 1) {
                return {node: run[i], offset: Math.min(offset, run[i].length)};
            }
            offset -= run[i].length;
        }
        if (following) return {node: following.parentNode, offset: indexIn(following)};
        return {node: parent, offset: parent.childNodes.length};
    }

    function indexIn(node) {
        return Array.prototype.indexOf.call(node.parentNode.childNodes, node);
    }

    // A Range at a CFI (over the element for an element path, over one character for text).
    mooCFI.toRange = function (cfi) {
        var point = mooCFI.toPoint(cfi);
        if (!point) return null;
        var range = document.createRange();
        if (point.offset === null) {
            range.selectNode(point.node);
        } else {
            range.setStart(point.node, point.offset);
            if (isText(point.node) && point.offset < point.node.length) range.setEnd(point.node, point.offset + 1);
        }
        return range;
    };

    // An end that falls between elements is taken at the end of the text before it, so that the
    // range does not take in the next element.
    function endPoint(node, offset) {
        var before = node.nodeType === 1 && offset > 0 ? node.childNodes[offset - 1] : null;
        while (before && !isText(before) && before.lastChild) before = before.lastChild;
        return before && isText(before) ? mooCFI.fromPoint(before, before.length) : mooCFI.fromPoint(node, offset);
    }

    mooCFI.fromRange = function (range) {
        var start = mooCFI.fromPoint(range.startContainer, range.startOffset).split('/');
        var end = endPoint(range.endContainer, range.endOffset).split('/');
        var common = 1;
        while (common < start.length - 1 && common < end.length - 1 && start[common] === end[common]) common++;
        return start.slice(0, common).join('/') + ',/' + start.slice(common).join('/') + ',/' + end.slice(common).join('/');
    };

    // The Range between two CFIs (a highlight's start_cfi and end_cfi).
    mooCFI.rangeBetween = function (startCFI, endCFI) {
        var start = mooCFI.toPoint(startCFI), end = mooCFI.toPoint(endCFI);
        if (!start || !end) return null;
        var range = document.createRange();
        if (start.offset === null) range.setStartBefore(start.node); else range.setStart(start.node, start.offset);
        if (end.offset === null) range.setEndAfter(end.node); else range.setEnd(end.node, end.offset);
        return range;
    };

    function inBox(rects, box) {
        for (var i = 0; i < rects.length; i++) {
            var r = rects[i];
            if ((r.width > 0 || r.height > 0) && r.left >= box.left - 1 && r.left < box.right &&
                    r.top < box.bottom && r.bottom > box.top) return true;
        }
        return false;
    }

    // The first character (or picture) drawn inside box, in viewport coordinates.
    mooCFI.firstIn = function (box) {
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT);
        var range = document.createRange();
        for (var n = walker.nextNode(); n; n = walker.nextNode()) {
            if (n.nodeType === 1) {
                if (/^(img|svg|video)$/i.test(n.tagName) && inBox([n.getBoundingClientRect()], box)) {
                    return {node: n.parentNode, offset: indexIn(n)};
                }
            } else if (/\S/.test(n.data)) {
                range.selectNodeContents(n);
                if (!inBox(range.getClientRects(), box)) continue;
                for (var i = 0; i < n.length; i++) {
                    range.setStart(n, i);
                    range.setEnd(n, i + 1);
                    if (inBox(range.getClientRects(), box)) return {node: n, offset: i};
                }
            }
        }
        return null;
    };

    // What the reader's getCurrentCFI/getNextCFI receive: the CFI, the path of its element and
    // the text that follows it.
    mooCFI.describe = function (point) {
        if (!point) return JSON.stringify({cfi: '', parent_cfi: '', text: ''});
        var parent = isText(point.node) ? parentOf(point.node) : point.node;
        var text = isText(point.node) ? point.node.data.substring(point.offset) : parent.textContent;
        return JSON.stringify({
            cfi: mooCFI.fromPoint(point.node, point.offset),
            parent_cfi: mooCFI.elementPath(parent),
            text: text.replace(/\s+/g, ' ').trim().substring(0, 50)
        });
    };

    return mooCFI;
})();

// The CFI at the top of the page shown, and at the top of the next page.
moo.GetBookmarkCFI = function () {
    var w = window.innerWidth, h = window.innerHeight;
    moo.call('getCurrentCFI', mooCFI.describe(mooCFI.firstIn({left: 0, right: w, top: 0, bottom: h})));
};

moo.GetNextBookmarkCFI = function () {
    var w = window.innerWidth, h = window.innerHeight;
    moo.call('getNextCFI', mooCFI.describe(mooCFI.firstIn({left: w, right: 2 * w, top: 0, bottom: h})));
};

// Scroll layout: the CFI of the first line on screen.
moo.getScrollCFI = function () {
    var w = window.innerWidth, h = window.innerHeight;
    moo.call('getCurrentCFI', mooCFI.describe(mooCFI.firstIn({left: 0, right: w, top: 0, bottom: h})));
};
