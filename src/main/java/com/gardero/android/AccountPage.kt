/*
 * Lists the account sub-pages, each paired with the title text it displays.
 */
package com.gardero.android

enum class AccountPage(val title: String) {
    CHANGE_PASSWORD("修改密码"),
    DELETE_ACCOUNT("注销账号"),
    SYNC_USAGE("云同步状态与容量"),
    SUPPORT("客服与反馈"),
    MEMBERSHIP("会员"),
}
