/*
 * Replaces the page's HTML tab bar with a native Compose dock laid over the same WebView, and
 * keeps the two in step through a process-wide singleton. install detaches the WebView, puts a
 * ComposeView in its slot and registers a page-load listener that re-runs BRIDGE_JS on every load.
 * The script reports the tab, visibility and alpha back through the set* methods, which write
 * Compose state that the dock recomposes from. Tapping a native tab goes the other way through
 * showTabInWebView. Until install has stored a WebView, showTabInWebView has nothing to post to
 * and does nothing.
 */
package com.norbelix.chat.glass

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import java.lang.ref.WeakReference

/**
 * 原生玻璃底栏的静态入口。
 *
 * install 把 WebView 换成装着 AureGlassRoot 的 ComposeView；每个页面加载完注入 BRIDGE_JS，
 * JS 侧经 NorbelixNative.dockTab / dockVisible / dockAlpha 回报当前 tab、显隐和白底浓度；
 * 原生侧点 tab 时用 showTabInWebView 切 WebView 里的页。
 *
 * 装入 Compose 一旦失败，install 会把 WebView 挂回视图树、返回 false，HTML 底栏继续可用。
 */
object GlassDockHost {

    // 底栏状态用 Compose State，界面随之重组；installed/activity/webView 是普通字段
    // activity and webView are held weakly, so a destroyed activity and its WebView can be freed.
    private var installed = false
    private var activityRef = WeakReference<ComponentActivity>(null)
    private var activity: ComponentActivity? get() = activityRef.get(); set(v) { activityRef = WeakReference(v) }
    private var webViewRef = WeakReference<WebView>(null)
    private var webView: WebView? get() = webViewRef.get(); set(v) { webViewRef = WeakReference(v) }
    private val selectedIndexState = mutableIntStateOf(0)
    private val nav3btnFlagState = mutableStateOf(false)
    private val visibleFlagState = mutableStateOf(true)
    /**
     * Starts at DEFAULT_BAR_ALPHA, so the dock looks right before the script first reports an
     * alpha.
     */
    private val barAlphaFlagState = mutableFloatStateOf(DEFAULT_BAR_ALPHA)

    /**
     * The setters on these four properties are private, so outside code can change them only
     * through the set* methods below, which clamp index and alpha.
     */
    var selectedIndex: Int
        get() = selectedIndexState.intValue
        private set(value) { selectedIndexState.intValue = value }
    var nav3btnFlag: Boolean
        get() = nav3btnFlagState.value
        private set(value) { nav3btnFlagState.value = value }
    var visibleFlag: Boolean
        get() = visibleFlagState.value
        private set(value) { visibleFlagState.value = value }
    var barAlphaFlag: Float
        get() = barAlphaFlagState.floatValue
        private set(value) { barAlphaFlagState.floatValue = value }

    /**
     * 原生底栏白底浓度的默认值（0 全透 ~ 1 不透）。
     */
    const val DEFAULT_BAR_ALPHA = 0.55f

    /**
     * 接管底栏。把 WebView 从它的 parent 里摘出来，换成一个装着 AureGlassRoot(wv)
     * 的 ComposeView 塞回原位置；HTML 底栏靠 JS 侧隐藏（见 BRIDGE_JS）。
     *
     * 成功返回 true；WebView 没有 parent 时返回 false；其余任何一步抛异常就把 WebView
     * 挂回内容根（HTML 底栏继续兜底）、返回 false。
     */
    @JvmStatic
    fun install(act: BridgeActivity, wv: WebView): Boolean {
        if (installed && webView === wv) return true   // 同一个 WebView 重复调用直接返回

        // 换了 WebView 时重新装一遍
        if (installed) {
            // Cleared before reinstalling so that a failure partway through never leaves the flag
            // claiming success for the new WebView.
            installed = false
        }

        // These are stored before the parent check, so even a false return leaves webView pointing
        // at wv for showTabInWebView.
        webView = wv
        activity = act
        // Declared outside the try so the catch block can re-add the WebView with its original
        // layout params.
        var lp: ViewGroup.LayoutParams? = null
        return try {
            val parentGroup = when (val p = wv.parent) {
                is ViewGroup -> p
                else -> return false
            }
            lp = wv.layoutParams
            // From here until the addView below, the WebView is off screen; any throw in this
            // stretch is why the catch block re-attaches it.
            parentGroup.removeView(wv)

            val compose = ComposeView(act).apply {
                layoutParams = lp
                isFocusable = false
                isFocusableInTouchMode = false
            }
            // addView without an index appends the ComposeView as the parent's last child, sized
            // by the WebView's old layout params.
            parentGroup.addView(compose)
            compose.setContent { AureGlassRoot(wv) }
            // Set only after setContent returns, so the early return at the top short-circuits
            // only a host that fully installed.
            installed = true

            // 每个页面加载完重新注入桥接 JS（页面重载后 JS 环境会重置）
            act.bridge?.addWebViewListener(object : WebViewListener() {
                // The script sets window.__ysNativeDock, so a second injection into the same page
                // returns at once, while a reload clears the flag and lets it run again.
                override fun onPageLoaded(webView: WebView) { injectBridgeJs(webView) }
            })
            true
        } catch (t: Throwable) {
            Log.e("GlassDockHost", "install failed, keeping HTML tabbar", t)
            // 把 wv 从当前 parent 摘下，挂回内容根下的第一个 ViewGroup；再失败就放弃
            runCatching {
                when (val p = wv.parent) {
                    is ViewGroup -> p.removeView(wv)
                    else -> {}
                }
                // The fallback parent is the first child of the content root; if that is missing
                // or not a ViewGroup, the WebView stays detached and runCatching swallows the
                // error.
                val target = activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup
                target?.addView(wv, lp)
            }
            installed = false
            false
        }
    }

    /**
     * coerceIn maps -1 to 0 and any index past the end to DOCK_TABS.size - 1. It throws if
     * DOCK_TABS is empty, because the range would then be 0..-1.
     */
    @JvmStatic fun setSelected(index: Int) { selectedIndex = index.coerceIn(0, DOCK_TABS.size - 1) }
    @JvmStatic fun setNav3btn(v: Boolean) { nav3btnFlag = v }
    @JvmStatic fun setVisible(v: Boolean) { visibleFlag = v }
    /**
     * The script sends 1 - pct/100 after clamping pct to 0–100. For example, a stored 30 gives
     * 0.7, and the default 45 gives 0.55.
     */
    @JvmStatic fun setBarAlpha(alpha: Float) { barAlphaFlag = alpha.coerceIn(0f, 1f) }

    /**
     * 让 WebView 里的 showTab 切到 DOCK_TABS[index] 对应的页；index 越界时什么也不做。
     */
    @JvmStatic
    fun showTabInWebView(index: Int) {
        // An index of 3 or -1 yields null from getOrNull and returns before anything is posted.
        val tab = DOCK_TABS.getOrNull(index) ?: return
        // webView is read again inside the posted block, so the call goes to whichever WebView is
        // current when the block runs.
        webView?.post {
            // tab.page is placed inside a single-quoted JS string. The call goes through the
            // wrapped showTab, which reports the index back via dockTab, and it is ignored while
            // ys-dock-modal is open.
            runCatching { webView?.evaluateJavascript("window.showTab && showTab('${tab.page}',0);", null) }
        }
    }

    /**
     * 在 WebView 的主线程队列里执行 BRIDGE_JS，出错时忽略。
     */
    @JvmStatic
    fun injectBridgeJs(wv: WebView) {
        // Posting runs evaluateJavascript on the WebView's UI thread, whichever thread
        // onPageLoaded calls from. Errors inside the script are also caught by its own outer try.
        wv.post {
            runCatching { wv.evaluateJavascript(BRIDGE_JS, null) }
        }
    }

    /**
     * 注入 WebView 的桥接脚本（只生效一次）：
     * 1. 藏 #tabbar，给 body 加 .ys-native-dock；
     * 2. 包一层 showTab，切页后经 NorbelixNative.dockTab 回报 0/1/2；液态玻璃设置弹窗开着时不许切页；
     * 3. 读 localStorage 的 norbelix_dock_trans 换算成底栏 alpha，经 NorbelixNative.dockAlpha 回报；
     * 4. 进页面先回报一次当前 tab；
     * 5. 每 400ms 及 DOM 变化时判断底栏该不该显示，变了才经 NorbelixNative.dockVisible 回报。
     */
    private const val BRIDGE_JS = """(function(){
  try{
    if(window.__ysNativeDock) return;
    window.__ysNativeDock = true;

    var st = document.createElement('style');
    st.id = 'ys-native-dock-style';
    st.textContent = '#tabbar{display:none!important}';
    (document.head || document.documentElement).appendChild(st);
    if (document.body) document.body.classList.add('ys-native-dock');

    var MAP = {chats:0, activity:1, me:2};

    if (typeof window.showTab === 'function' && !window.__ysShowTabWrapped){
      window.__ysShowTabWrapped = true;
      var orig = window.showTab;
      window.showTab = function(name, dir){
        // 「液态玻璃」设置弹窗开着时不许切页：那个弹窗要盖着底栏做实时预览，
        // 底栏没被藏起来，用户手滑点一下就会把底下的页面换掉。
        try{ if (document.getElementById('ys-dock-modal')) return undefined; }catch(e){}
        var r = orig.apply(this, arguments);
        try{
          if (MAP[name] !== undefined && window.NorbelixNative && NorbelixNative.dockTab)
            NorbelixNative.dockTab(MAP[name]);
        }catch(e){}
        return r;
      };
    }

    // 原生玻璃条的白底浓度：读 localStorage 里「我」页存的那份（透明度 0~100 → alpha = 1 - pct/100）。
    // 默认 45 ↔ 改造前写死的 0.55。每次页面加载都同步一次，Activity 重建后也不会丢。
    try{
      var raw = localStorage.getItem('norbelix_dock_trans');
      var pct = (raw === null || raw === '') ? 45 : parseInt(raw, 10);
      if (!isFinite(pct)) pct = 45;
      pct = Math.max(0, Math.min(100, pct));
      if (window.NorbelixNative && NorbelixNative.dockAlpha) NorbelixNative.dockAlpha(1 - pct / 100);
    }catch(e){}

    try{
      var cur = document.querySelector('#tabbar .tab.active');
      if (cur){
        var n = cur.getAttribute('data-page');
        if (n && MAP[n] !== undefined && window.NorbelixNative && NorbelixNative.dockTab)
          NorbelixNative.dockTab(MAP[n]);
      }
    }catch(e){}

    // 与 app.js 的 handleBack() 同一份弹窗清单（那边删弹窗、这边藏底栏，两处必须同步）
    var MODAL_IDS = ['plusMenu','ys-theme','__ys_modal','ys-addai','ys-tokmodal','ys-updask2',
                     'ys-proactive','ys-music-modal','ys-music-bind','ys-email-modal',
                     'ys-email-detail','page-music-selector','ys-regopt','ys-cookie-login',
                     'ys-oauth-modal','ys-emailsent','__ys_imgview','__ys_stk','ys-dlprog'];
    function vis(){
      try{
        // ① 全屏页面：登录 / 聊天 / 通话 / 音乐
        var login = document.getElementById('login');
        if (login && !login.classList.contains('hidden')) return false;
        if (document.getElementById('page-music')) return false;
        var chat = document.getElementById('page-chat');
        if (chat && !chat.classList.contains('pg-off')) return false;
        var call = document.getElementById('page-call');
        if (call && !call.classList.contains('pg-off')) return false;

        // ② 任何弹窗：原生底栏画在 WebView 之上，不藏就会压住弹窗
        //    ⚠️ 例外：'ys-dock-modal'（液态玻璃设置弹窗）故意让底栏留着 —— 它就是调底栏透明度的，
        //       藏起来用户没法实时看效果。那个弹窗居中、不遮底部，且 showTab 已被拦下，点不到底下的页。
        for (var i = 0; i < MODAL_IDS.length; i++){
          if (MODAL_IDS[i] === 'ys-dock-modal') continue;
          if (document.getElementById(MODAL_IDS[i])) return false;
        }
        // 兜底：任何 .ys-modal 或 [class*="mask"] 可见即视为弹窗
        var ms = document.querySelectorAll('.ys-modal, [class*="mask"]');
        for (var j = 0; j < ms.length; j++){
          var el = ms[j];
          if (el.id === 'ys-dock-modal') continue;
          if (el.offsetParent !== null) return false;
        }
        return true;
      }catch(e){ return true; }
    }
    var lastV = null;
    function tick(){
      var v = vis();
      if (v !== lastV){
        lastV = v;
        try{ if (window.NorbelixNative && NorbelixNative.dockVisible) NorbelixNative.dockVisible(v); }catch(e){}
      }
    }
    tick();
    setInterval(tick, 400);
    try{
      new MutationObserver(tick).observe(document.body, {
        attributes: true, childList: true, subtree: true,
        attributeFilter: ['class','style']
      });
    }catch(e){}
  }catch(e){}
})();"""
}

/*
 * Draws the given WebView full screen into a layer backdrop and, on top of it, a bottom-aligned
 * glass dock that renders over that backdrop. The dock's settings and tab callback come from
 * GlassDockHost.
 */
/**
 * Root composable: renders the WebView into a backdrop layer plus a glass dock overlay.
 * The dock is shown only while GlassDockHost.visibleFlag is true.
 */
@Composable
fun AureGlassRoot(webView: WebView) {
    // The same remembered backdrop must be shared by the recording Box and the dock.
    val backdrop = rememberLayerBackdrop()
    Box(Modifier.fillMaxSize()) {
        // layerBackdrop records this Box's content, the WebView, so the dock can draw over it.
        Box(Modifier.fillMaxSize().layerBackdrop(backdrop)) {
            // The factory returns the caller's WebView instead of creating one.
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize()
            )
        }
        // The dock is declared after the WebView layer, so it draws on top.
        if (GlassDockHost.visibleFlag) {
            // Tab taps go to GlassDockHost.showTabInWebView, and the other flags are passed
            // through unchanged.
            GlassDock(
                backdrop = backdrop,
                selectedIndex = GlassDockHost.selectedIndex,
                onTabSelected = GlassDockHost::showTabInWebView,
                nav3btnFlag = GlassDockHost.nav3btnFlag,
                barAlpha = GlassDockHost.barAlphaFlag,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            )
        }
    }
}
