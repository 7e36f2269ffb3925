// Stand-in for the host page framework's page node, which owns a page's elements.
package io.dcloud.uniapp.dom.node

open class PageNode
