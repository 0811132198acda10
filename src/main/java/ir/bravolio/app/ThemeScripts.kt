/*
 * Builds the JavaScript snippets that the app injects into its WebView, and each of them reaches
 * native code only through the bridge object named by BRIDGE_NAME. The theme scripts keep the
 * page's data-mui-color-scheme attribute, localStorage and the native bars in step. Applying a
 * scheme writes that attribute and fires custom events, and OBSERVER turns both of these into
 * onThemeColor calls. Route scripts report location.href through onRouteChange and may redirect
 * from the root path to a saved route. The asset scripts add preconnect and preload links so that
 * later requests start sooner.
 */
package ir.bravolio.app

import org.json.JSONObject

/**
 * OBSERVER, APP_POLISH and SHELL_READY_PING set window flags and return early when a flag is
 * already set, so they act once per document. SHELL_READY_PING checks on each animation frame and
 * calls onShellReady when the shell looks painted or after 180 frames, whichever comes first.
 * SYNC_NATIVE_BARS reuses the notify function that OBSERVER publishes and computes the color
 * itself only when that function is absent.
 */
internal object ThemeScripts {
    /**
     * Scripts look this name up on window and check that the method exists before calling it, so a
     * page loaded without the bridge simply does nothing.
     */
    const val BRIDGE_NAME = "BravolioNative"

    /** Returns a JSON array of the script, stylesheet and preload URLs on the page. */
    val COLLECT_STATIC_ASSETS = """
        (function () {
          try {
            var out = [];
            var seen = {};
            function add(u) {
              if (!u || seen[u]) return;
              seen[u] = 1;
              out.push(u);
            }
            document.querySelectorAll('script[src],link[rel="stylesheet"][href]').forEach(function (el) {
              add(el.src || el.href || '');
            });
            document.querySelectorAll('link[rel="preload"][href]').forEach(function (el) {
              add(el.href || '');
            });
            return JSON.stringify(out);
          } catch (e) {
            return '[]';
          }
        })();
    """.trimIndent()

    /** Once the app shell is painted (and the route loading bar is hidden), tell native; gives up after 180 frames. */
    val SHELL_READY_PING = """
        (function () {
          try {
            if (window.__gotShellReadySent) return;
            var b = window.$BRIDGE_NAME;
            if (!b || !b.onShellReady) return;

            function routeBarVisible() {
              var bar = document.querySelector('.got-route-loading-bar');
              if (!bar) return false;
              return window.getComputedStyle(bar).display !== 'none';
            }

            function shellPainted() {
              if (!document.documentElement.getAttribute('data-mui-color-scheme')) return false;
              if (routeBarVisible()) return false;
              if (document.querySelector('.layout__header, #root__layout')) return true;
              var next = document.getElementById('__next');
              if (!next || !next.firstElementChild) return false;
              var block = next.firstElementChild;
              return block.getBoundingClientRect().height > 80;
            }

            var attempts = 0;
            function tick() {
              if (window.__gotShellReadySent) return;
              if (shellPainted()) {
                window.__gotShellReadySent = true;
                b.onShellReady();
                return;
              }
              attempts += 1;
              if (attempts > 180) {
                window.__gotShellReadySent = true;
                b.onShellReady();
                return;
              }
              requestAnimationFrame(tick);
            }
            tick();
          } catch (e) {}
        })();
    """.trimIndent()

    /**
     * MUI scheme changes when the site sets html[data-mui-color-scheme].
     * Reports the header color on those changes and on got:theme-color / got:native-color-scheme events.
     * Do not JSON-encode onThemeColor — JavascriptInterface receives the string argument as-is.
     */
    val OBSERVER = """
        (function () {
          if (window.__gotThemeColorObserverInstalled) return;
          window.__gotThemeColorObserverInstalled = true;

          var LIGHT = '${ThemeBridge.DEFAULT_THEME_COLOR}';
          var DARK = '${ThemeBridge.DARK_HEADER_COLOR}';

          function headerColor() {
            var scheme = document.documentElement.getAttribute('data-mui-color-scheme');
            if (scheme === 'dark') return DARK;
            if (scheme === 'light') return LIGHT;
            return LIGHT;
          }

          function notify(explicit) {
            var color = (explicit && String(explicit).trim()) || headerColor();
            try {
              var bridge = window.$BRIDGE_NAME;
              if (bridge && bridge.onThemeColor) {
                bridge.onThemeColor(color);
              }
            } catch (e) {}
          }

          window.__gotNotifyNativeThemeColor = notify;
          notify();

          try {
            new MutationObserver(function () { notify(); }).observe(document.documentElement, {
              attributes: true,
              attributeFilter: ['data-mui-color-scheme']
            });
          } catch (e) {}

          try {
            window.addEventListener('got:theme-color', function (event) {
              var detail = event && event.detail;
              notify(detail && detail.color);
            });
          } catch (e) {}

          try {
            window.addEventListener('got:native-color-scheme', function () { notify(); });
          } catch (e) {}
        })();
    """.trimIndent()

    /** Re-sync native bars after the web app changes theme. */
    val SYNC_NATIVE_BARS = """
        (function () {
          try {
            if (typeof window.__gotNotifyNativeThemeColor === 'function') {
              window.__gotNotifyNativeThemeColor();
              return;
            }
            var scheme = document.documentElement.getAttribute('data-mui-color-scheme');
            var color = scheme === 'dark'
              ? '${ThemeBridge.DARK_HEADER_COLOR}'
              : '${ThemeBridge.DEFAULT_THEME_COLOR}';
            var bridge = window.$BRIDGE_NAME;
            if (bridge && bridge.onThemeColor) bridge.onThemeColor(color);
          } catch (e) {}
        })();
    """.trimIndent()

    // org.json is available on Android without extra dependencies.
    val APP_VERSION_BOOTSTRAP: String =
        "(function(){try{window.__gotAppVersion=${JSONObject.quote("1.0.3")};}catch(e){}})();"

    /**
     * A saved target that normalizes to "/" needs no redirect, so the plain report script is
     * returned instead. In the script, trailing slashes are stripped and then exactly one is
     * added, so "/shop" and "/shop//" both compare as "/shop/".
     */
    fun routeRestoreBootstrap(targetPath: String): String {
        val want = LastUrlStore.normalizePath(targetPath)
        if (want == "/") return routeReportBootstrap()
        // Example: with want "/shop" and the page at "/" with search "?a=1", the location becomes
        // "/shop/?a=1&allowWebView=1"; with no search it becomes "/shop/?allowWebView=1"; a query
        // that already has allowWebView=1 is kept as is. location.replace adds no history entry,
        // and the early return skips reporting because the page is about to change.
        return """
            (function () {
              function norm(p) {
                p = (p || '/').replace(/\/+${'$'}/, '') || '/';
                return p === '' ? '/' : p;
              }
              function withSlash(p) {
                if (p === '/') return '/';
                return p.endsWith('/') ? p : p + '/';
              }
              function report() {
                try {
                  var b = window.$BRIDGE_NAME;
                  if (b && b.onRouteChange) b.onRouteChange(location.href);
                } catch (e) {}
              }
              var want = withSlash(norm(${JSONObject.quote(want)}));
              var cur = withSlash(norm(location.pathname));
              if (cur !== want && (cur === '/' )) {
                var q = location.search || '';
                var hasAw = q.indexOf('allowWebView=1') >= 0;
                var next = want + (hasAw ? q : (q ? q + '&' : '?') + 'allowWebView=1');
                location.replace(next);
                return;
              }
              report();
              try { window.addEventListener('pageshow', report); } catch (e) {}
            })();
        """.trimIndent()
    }

    /**
     * Reports location.href at once and again on every pageshow event, which also fires when a
     * page comes back from the back-forward cache.
     */
    fun routeReportBootstrap(): String = """
            (function () {
              function report() {
                try {
                  var b = window.$BRIDGE_NAME;
                  if (b && b.onRouteChange) b.onRouteChange(location.href);
                } catch (e) {}
              }
              report();
              try { window.addEventListener('pageshow', report); } catch (e) {}
            })();
    """.trimIndent()

    fun preconnectBootstrap(): String {
        // JSONObject.quote turns the origin into a JavaScript string literal, and trimEnd drops a
        // trailing slash before quoting.
        val site = JSONObject.quote("https://site.example".trimEnd('/'))
        return """
            (function () {
              try {
                [$site, 'https://api.site.example'].forEach(function (href) {
                  var link = document.createElement('link');
                  link.rel = 'preconnect';
                  link.href = href;
                  link.crossOrigin = 'anonymous';
                  (document.head || document.documentElement).appendChild(link);
                });
              } catch (e) {}
            })();
        """.trimIndent()
    }

    fun preloadAssetsBootstrap(urls: List<String>): String {
        // An empty list gives an empty script rather than a function that adds nothing.
        if (urls.isEmpty()) return ""
        // Duplicates are removed first. URLs containing ".js" then sort ahead of the rest, because
        // false orders before true, and ties are broken alphabetically; at most 16 are kept.
        // Example: ["b.css", "a.js", "a.js"] becomes ["a.js", "b.css"].
        val sorted = urls.distinct()
            .sortedWith(compareBy({ !it.contains(".js") }, { it }))
            .take(16)
        // Each URL is JSON-quoted so that quotes or backslashes inside it stay within its own
        // array element.
        val jsArray = sorted.joinToString(",") { JSONObject.quote(it) }
        // Each link gets an as value of 'style' when its URL contains ".css" and 'script'
        // otherwise.
        return """
            (function () {
              try {
                [$jsArray].forEach(function (href) {
                  var link = document.createElement('link');
                  link.rel = 'preload';
                  link.href = href;
                  link.as = href.indexOf('.css') !== -1 ? 'style' : 'script';
                  (document.head || document.documentElement).appendChild(link);
                });
              } catch (e) {}
            })();
        """.trimIndent()
    }

    /** Applies the theme stored in localStorage, or [androidFallback] when none is stored. */
    fun resolveAndApplyColorScheme(androidFallback: String): String {
        // Any value other than "dark" maps to "light", so only these two literals are ever
        // interpolated into the script.
        val safe = if (androidFallback == "dark") "dark" else "light"
        // A stored theme-mode of exactly light or dark overrides the fallback. If reading
        // localStorage throws, the fallback stays in place before the shared body runs.
        return """
            (function () {
              try {
                var fallback = '$safe';
                var scheme = fallback;
                try {
                  var stored = localStorage.getItem('theme-mode');
                  if (stored === 'light' || stored === 'dark') scheme = stored;
                } catch (e0) {}
                ${applySchemeBody()}
              } catch (e) {}
            })();
        """.trimIndent()
    }

    fun applyColorScheme(scheme: String): String {
        // Clamps to the same two literals, but unlike resolveAndApplyColorScheme it ignores any
        // stored preference.
        val safe = if (scheme == "dark") "dark" else "light"
        return """
            (function () {
              try {
                var scheme = '$safe';
                ${applySchemeBody()}
              } catch (e) {}
            })();
        """.trimIndent()
    }

    /**
     * Spliced inside a try within a function that has already declared scheme, and its return
     * exits that function. It always paints html and body with the header color first. When both
     * the attribute and the stored theme-mode already equal scheme, it only resends onThemeColor
     * and stops. Otherwise it writes localStorage, the attribute, color-scheme and the theme-color
     * meta, calls onThemeColor, and dispatches got:native-color-scheme and got:theme-color. If
     * OBSERVER is installed, it answers the attribute change and both events with further
     * onThemeColor calls.
     */
    private fun applySchemeBody(): String = """
        var LIGHT = '${ThemeBridge.DEFAULT_THEME_COLOR}';
        var DARK = '${ThemeBridge.DARK_HEADER_COLOR}';
        var headerColor = scheme === 'dark' ? DARK : LIGHT;
        var root = document.documentElement;
        root.style.backgroundColor = headerColor;
        if (document.body) document.body.style.backgroundColor = headerColor;
        var prev = root.getAttribute('data-mui-color-scheme');
        var prevMode = null;
        try { prevMode = localStorage.getItem('theme-mode'); } catch (e0) {}
        if (prev === scheme && prevMode === scheme) {
          try {
            var bridgeEarly = window.$BRIDGE_NAME;
            if (bridgeEarly && bridgeEarly.onThemeColor) bridgeEarly.onThemeColor(headerColor);
          } catch (eEarly) {}
          return;
        }
        localStorage.setItem('theme-mode', scheme);
        localStorage.setItem('mui-color-scheme-light', 'light');
        localStorage.setItem('mui-color-scheme-dark', 'dark');
        root.setAttribute('data-mui-color-scheme', scheme);
        root.style.colorScheme = scheme;
        try {
          var meta = document.querySelector('meta[name="theme-color"]');
          if (!meta) {
            meta = document.createElement('meta');
            meta.setAttribute('name', 'theme-color');
            (document.head || root).appendChild(meta);
          }
          meta.setAttribute('content', headerColor);
        } catch (e1) {}
        try {
          var bridge = window.$BRIDGE_NAME;
          if (bridge && bridge.onThemeColor) bridge.onThemeColor(headerColor);
        } catch (e2) {}
        window.dispatchEvent(
          new CustomEvent('got:native-color-scheme', { detail: { scheme: scheme } })
        );
        window.dispatchEvent(
          new CustomEvent('got:theme-color', { detail: { color: headerColor } })
        );
    """.trimIndent()

    /** Adds CSS that disables overscroll, tap highlight, image dragging and scrollbars. */
    val APP_POLISH = """
        (function () {
          if (window.__gotAppPolishInstalled) return;
          window.__gotAppPolishInstalled = true;
          try {
            var css = document.createElement('style');
            css.setAttribute('data-got-app-polish', '1');
            css.textContent = [
              'html, body { overscroll-behavior-y: none; -webkit-tap-highlight-color: transparent; }',
              'img, svg { -webkit-user-drag: none; }',
              '::-webkit-scrollbar { width: 0; height: 0; }'
            ].join('\n');
            (document.head || document.documentElement).appendChild(css);
          } catch (e) {}
        })();
    """.trimIndent()
}
