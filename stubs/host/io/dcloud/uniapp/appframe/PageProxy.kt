// Stand-in for the host page framework's page proxy: only the page id that canvas ids are made from.
package io.dcloud.uniapp.appframe

class PageProxy(val pageId: String)
