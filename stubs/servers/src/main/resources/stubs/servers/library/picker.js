/*
 * The library server stand-in's file picker, loaded by the library plug-in's picker page through its local
 * server. It reads the dialog's data from /jsbridge/, lists the libraries and their files through the
 * local proxy, and posts the user's choice back to the dialog (/jsbridge/resize, /jsbridge/close).
 * Save mode (uploadBtn given): choose the attachments, their names, tags, a library and "replace with
 * link". Insert mode: choose files of a library; their links are handed back as HTML.
 */
(function () {
    var query = {};
    location.search.substring(1).split('&').forEach(function (pair) {
        var eq = pair.indexOf('=');
        if (eq > 0) query[pair.substring(0, eq)] = decodeURIComponent(pair.substring(eq + 1).replace(/\+/g, ' '));
    });
    var saveMode = 'uploadBtn' in query;

    function bridge(id, data) {
        return fetch('/jsbridge/' + id, data ? { method: 'POST', body: JSON.stringify(data) } : {})
            .then(function (r) { return data ? null : r.json(); });
    }
    function atom(url) {
        return fetch(url).then(function (r) { return r.text(); }).then(function (text) {
            var entries = new DOMParser().parseFromString(text, 'application/xml').getElementsByTagName('entry');
            return Array.prototype.map.call(entries, function (e) {
                var item = { title: e.getElementsByTagName('title')[0].textContent };
                Array.prototype.forEach.call(e.getElementsByTagName('link'), function (l) {
                    item[l.getAttribute('rel')] = l.getAttribute('href');
                });
                var type = e.getElementsByTagName('td:libraryType')[0];
                item.type = type ? parseInt(type.textContent, 10) : 0;
                return item;
            });
        });
    }
    /* The local proxy's path for an address on the library server. */
    function proxied(url) {
        return url.replace(/^(https?):\/\//, '/proxy/$1/');
    }
    function element(tag, attributes, text, parent) {
        var e = document.createElement(tag);
        for (var a in attributes) e.setAttribute(a, attributes[a]);
        if (text) e.textContent = text;
        if (parent) parent.appendChild(e);
        return e;
    }
    function html(s) {
        return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
    }

    async function start() {
        var prefs = await bridge('preference');
        var nls = await bridge('nls');
        var attachments = saveMode ? await bridge('attachments') : [];
        var libraries = await atom('/proxy//files/libraries');
        var body = document.body;
        element('h3', {}, query.title || nls.selectCommunity, body);
        var form = element('div', { id: 'form' }, '', body);
        var rows = [];
        attachments.forEach(function (name, i) {
            var row = element('div', { class: 'attachment' }, '', form);
            var check = element('input', { type: 'checkbox', id: 'attachment' + i, checked: 'checked' }, '', row);
            var rename = element('input', { type: 'text', id: 'rename' + i, value: name }, '', row);
            rows.push({ check: check, rename: rename, index: i });
        });
        var tags, replace;
        if (saveMode) {
            element('label', { for: 'tags' }, nls.tags + ' ', form);
            tags = element('input', { type: 'text', id: 'tags' }, '', form);
            if (query.enableRwl) {
                var line = element('div', {}, '', form);
                replace = element('input', { type: 'checkbox', id: 'replace' }, '', line);
                element('label', { for: 'replace' }, nls.replaceLabel, line);
            }
        }
        if (saveMode) element('div', {}, nls.saveFilesTo, form);
        var library = element('select', { id: 'library' }, '', form);
        libraries.forEach(function (l, i) { element('option', { value: i }, l.title, library); });
        var files = element('div', { id: 'files' }, '', form);
        var fileEntries = [];
        async function listFiles() {
            files.textContent = '';
            fileEntries = saveMode ? [] : await atom(proxied(libraries[library.value].feed));
            fileEntries.forEach(function (f, i) {
                var row = element('div', { class: 'file' }, '', files);
                element('input', { type: 'checkbox', id: 'file' + i }, '', row);
                element('label', { for: 'file' + i }, f.title, row);
            });
        }
        library.onchange = listFiles;
        await listFiles();
        var buttons = element('div', { id: 'buttons' }, '', body);
        element('button', { id: 'ok' }, query.uploadBtn || 'OK', buttons).onclick = function () {
            var chosen = libraries[library.value];
            var result = { dialogResult: 0 };
            if (saveMode) {
                var selected = rows.filter(function (r) { return r.check.checked; });
                result.attachments = selected.map(function (r) { return r.index; });
                result.renames = selected.map(function (r) { return r.rename.value; });
                result.replaceWithLink = !!(replace && replace.checked);
                result.tags = tags.value.trim();
                result.selectedFolderUrl = chosen.feed;
                result.folderHistory = chosen.title;
                result.libraryType = chosen.type;
                result.userid = '';
                result.nonce = '';
                result.communityId = '';
            } else {
                result.selectedFiles = fileEntries.filter(function (f, i) {
                    return document.getElementById('file' + i).checked;
                }).map(function (f) {
                    return '<a href="' + html(f.alternate) + '">' + html(f.title) + '</a>';
                });
            }
            bridge('close', result);
        };
        element('button', { id: 'cancel' }, 'Cancel', buttons).onclick = function () {
            bridge('close', { dialogResult: 1 });
        };
        bridge('resize', { width: prefs.width, height: prefs.height });
    }
    window.addEventListener('load', function () {
        start().catch(function (e) { if (window.log) log('picker: ' + e); });
    });
})();
