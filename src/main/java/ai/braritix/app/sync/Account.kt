package ai.braritix.app.sync

/** 已登录的账号：用户 id 和打开信封用的 32 字节账号密钥。 */
class Account(val userId: String, val key: ByteArray)
