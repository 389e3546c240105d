/* Sends taps on images and tables in the section text to the app's bridge (JavaScriptListener). */
(function () {
    function heading(table) {
        var caption = table.querySelector('caption');
        if (caption) return caption.textContent;
        var previous = table.previousElementSibling;
        return previous && /^H[1-6]$/.test(previous.tagName) ? previous.textContent : null;
    }
    Array.prototype.forEach.call(document.querySelectorAll('img'), function (img) {
        img.addEventListener('click', function (event) {
            event.preventDefault();
            app.onImageClicked(img.src);
        });
    });
    Array.prototype.forEach.call(document.querySelectorAll('table'), function (table) {
        table.addEventListener('click', function () {
            app.onTableClicked(table.outerHTML, heading(table));
        });
    });
})();
