// Stand-in for the host page framework's node data, which an element is created from.
package io.dcloud.uniapp.interfaces

interface INodeData
