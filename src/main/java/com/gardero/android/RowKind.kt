package com.gardero.android

// 版式行分类：列头、分组头、符号行。
enum class RowKind { HEADER, GROUP, SYMBOL }
