package com.taldevik.launcher.sync

import org.json.JSONObject

/**
 * Builds a script that makes the Syncthing folder path input read-only, drops its `list`
 * datalist and shows [note] beneath it, re-applying whenever the page changes.
 */
internal fun lockFolderPath(note: String): String = """
    (function (note) {
      if (window.taldevikPathLock) return;
      window.taldevikPathLock = true;
      function lock() {
        var input = document.getElementById('folderPath');
        if (!input) return;
        if (!input.readOnly) input.readOnly = true;
        if (input.hasAttribute('list')) input.removeAttribute('list');
        if (!document.getElementById('taldevik-path-note')) {
          var p = document.createElement('p');
          p.id = 'taldevik-path-note';
          p.className = 'help-block';
          p.textContent = note;
          input.parentNode.insertBefore(p, input.nextSibling);
        }
      }
      new MutationObserver(lock).observe(document.documentElement, { subtree: true, childList: true, attributes: true, attributeFilter: ['readonly'] });
      lock();
    })(${JSONObject.quote(note)});
""".trimIndent()
