package app.mini.quickview

/**
 * What the hosting fragment's lifecycle asks of the next MiniQuickView.refreshState(): a
 * download check or a login. The view clears each flag when it acts on it.
 */
class MiniQuickViewFragmentLife(val upgradeHelper: UpgradeHelper) {
    var needDownloadCheck = false
    var needLogin = false
}
