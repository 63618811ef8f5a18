/*
 * Holds a title, string pairs, the current value and a callback that receives the chosen string.
 */
package com.gardero.android

internal class Options(val title:String, val items:List<Pair<String,String>>, val value:String, val choose:(String)->Unit)
