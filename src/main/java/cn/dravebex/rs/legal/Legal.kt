/*
 * Holds the text of the service agreement and the privacy policy as ordered lists of sections,
 * each a list of paragraphs built through the helper p. Shared constants for the brand, the
 * operating entity and the update date are spliced into the paragraph strings by Kotlin string
 * templates when the two top-level lists are first initialized. Each list opens with a section
 * that passes no heading, so it relies on the default of LegalSection's title parameter.
 */
package cn.dravebex.rs.legal

/**
 * Where this constant is followed directly by a Chinese character, as in ${BRAND_NAME}隐私政策, the
 * braces are required: Kotlin identifiers may contain Unicode letters, so $BRAND_NAME隐私政策 would
 * name a different identifier.
 */
const val BRAND_NAME = "示例手机"
/**
 * Interpolated into the effective-date paragraph that opens PRIVACY.
 */
const val LEGAL_UPDATED = "2026年10月"
const val PLATFORM_ENTITY = "示例网络服务集团"
const val PRIVACY_TITLE = "示例手机隐私保护政策"
const val TERMS_TITLE = "示例手机用户服务协议"

/**
 * Private shorthand so each paragraph reads as one short call. strong defaults to false, so a
 * paragraph carries the flag only when its call passes strong = true explicitly.
 */
private fun p(text: String, strong: Boolean = false): LegalPara = LegalPara(text, strong)

/**
 * Sections keep list order, from the untitled preamble through the numbered chapters. The last
 * section groups chapters five to seven under a single heading. Its first paragraph uses
 * ${PLATFORM_ENTITY} with braces for the same identifier reason as BRAND_NAME.
 */
val TERMS: List<LegalSection> = listOf(
    LegalSection(paras = listOf(
        p("欢迎使用$PLATFORM_ENTITY（以下简称「$BRAND_NAME」或「我们」）提供的云手机及相关服务。本协议是您与我们之间具有法律约束力的文件，适用于 App、H5、电脑客户端及我们不时提供的其他入口。"),
        p("请在注册、登录或使用服务前完整阅读（尤其是加粗条款）。未满 18 周岁请在监护人陪同下阅读并决定是否同意。"),
        p("点击同意、完成注册/登录、下单支付或实际使用服务，即表示您理解并接受本协议。不得再以未阅读为由主张无效。", strong = true),
        p("我们可按法规、产品或经营需要修订本协议，并通过公告等方式公示。新版本发布后您继续使用，即视为接受修订。本协议同时包含《${BRAND_NAME}隐私政策》及已发布的规则、说明、公告。", strong = true),
    )),
    LegalSection("一、服务是什么", listOf(
        p("核心服务是：在您购买的租期内，远程使用我们机房内的云手机（真机或经说明的同等能力环境），并提供连接、轻控、客服等技术支持。租期内您对该机有使用权，不是物权转移，也不是把整台设备卖给您。", strong = true),
        p("租期届满、退租或回收后，设备将收回并清理机内数据，以供后续用户。请自行备份账号与资料。我们不为云机内第三方 App 的内容、封号、掉档承担责任。", strong = true),
        p("您可通过本平台提供的安装包库、审核通过的插件或运维协助安装应用。禁止安装外挂、多开框架、破解工具，禁止攻击机房与网络。"),
        p("具体可购机型、时长、库存以办理页当时展示为准。我们可能调整机房、线路或软件版本，将尽量减少对您正在使用的租约的影响。"),
    )),
    LegalSection("二、账号", listOf(
        p("注册须提供真实、有效的手机号等信息。我们发现不实信息时，可拒绝或终止服务。"),
        p("账号仅限您本人使用。未经我们书面同意并完成变更手续，不得转让、出借、出售账号。否则我们有权限制或收回账号。", strong = true),
        p("您须保管密码与验证码。账号下的操作视为您本人行为。发现盗用请立即通知客服；我们处理需要合理时间，此前已执行的指令造成的损失由您承担。"),
    )),
    LegalSection("三、使用规范", listOf(
        p("您不得利用云机制作、传播违法和不良信息。"),
        p("禁止：转租或线下倒卖云机；利用授权/移机功能做营利性出租；对系统进行破坏、植入木马；扫描攻击其他用户或机房。", strong = true),
        p("您不得故意损坏、删除或篡改云机系统环境与设备标识（包括但不限于删除系统关键组件、锁定或修改设备 ID/序列号、擅自刷机、越狱或植入导致设备无法正常回收整备的程序）。一经发现，我们有权立即冻结账号与相关云机、终止服务；因此导致的未使用租期可不退还。行为涉嫌违法犯罪的，我们有权向公安机关等有权机关报案并配合查处；给我们造成的损失（含合理维权与整备费用）您应赔偿。", strong = true),
        p("「授权」「移机」仅用于故障协助或您本人多账号管理。可能暴露机内登录态，请谨慎。单个自然月内频繁把名下云机授权给不特定第三人，或在第三方平台发布出租转让信息的，我们可认定为违规转租并限制功能。", strong = true),
        p("云机内第三方应用（含游戏、社交、支付）由该等提供方负责。其协议、封号、内购与我们无关。"),
        p("你上传到「我的」的安装包只供你自己的云机使用。合作商为履约、巡查和安全排障，可以查看、代为安装或卸载这些安装包，记入操作日志，不另行通知你。回收后的初始化会清除这些安装，清除完成后设备才会再次可售。"),
        p("严重违约时，我们可冻结账号或云机、终止服务。因违法、转租或故意损坏云机环境等导致的停服，未使用时长可不退还；给我们造成的损失（含合理维权与整备费用）您应赔偿。", strong = true),
    )),
    LegalSection("四、费用、故障与数据", listOf(
        p("下单并支付即购买对应租期。是否可退、如何补时，以办理页与订单规则为准。"),
        p("云机依赖硬件与网络，可能出现卡顿、闪退、掉线。短暂异常不当然构成违约。因您本地网络、第三方应用或不可抗力导致的中断，我们不承担责任。", strong = true),
        p("硬件损坏或必要维护时，机内数据可能被清理。我们不为云机内第三方账号与文件提供永久保管。", strong = true),
        p("为履约与安全排障，可在维护期间暂停你看到的实时画面与缩略图，维护结束即恢复。", strong = true),
    )),
    LegalSection("五至七", listOf(
        p("${PLATFORM_ENTITY}拥有本平台软件、界面、标识及相关文档的知识产权。电脑客户端须使用我们提供的官方安装包。"),
        p("我们为履约、安全与客服，记录账号、设备号、操作动作、来源网络等审计日志，不主动采集您在云机内第三方 App 中的聊天、支付密码等业务内容。详情见《${BRAND_NAME}隐私政策》。", strong = true),
        p("适用中华人民共和国大陆地区法律。争议先协商；协商不成的，提交${PLATFORM_ENTITY}住所地有管辖权的人民法院诉讼解决。", strong = true),
    )),
)

/**
 * Built the same way as TERMS. Its paragraphs refer to the service agreement for the prohibited
 * conduct whose detection the security-audit paragraph describes.
 */
val PRIVACY: List<LegalSection> = listOf(
    LegalSection(paras = listOf(
        p("生效日期：$LEGAL_UPDATED"),
        p("$BRAND_NAME（由${PLATFORM_ENTITY}运营）将按法律法规采取安全措施，保护您的个人信息。本政策说明在使用云手机及相关 App、H5、电脑客户端时，我们如何收集、使用、存储、共享及保护您的个人信息。"),
        p("请在使用前仔细阅读（尤其是加粗条款）。未满 18 周岁请在监护人陪同下阅读并征得同意。不同意请停止使用。开始或继续使用，即表示您理解并接受本政策。", strong = true),
    )),
    LegalSection("收集与使用", listOf(
        p("核心功能：注册登录用手机号、登录名、昵称、密码哈希、短信验证记录；履约用订单、支付结果、兑换码、云机编号与租期；安全用登录与操作日志。", strong = true),
        p("云机内数据留在该机环境中。除非法律要求或维护系统安全所必需，我们不主动读取云机内第三方 App 的聊天、通讯录、支付密码等。租期结束将清理该机数据。", strong = true),
        p("为识别与处置故意损坏云机环境、篡改设备标识等行为，我们可能结合账号、设备号与操作日志开展安全审计；涉嫌违法犯罪时，依法向公安机关等有权机关提供必要信息。相关禁止与后果见《用户服务协议》。", strong = true),
        p("授权/移机/远程协助可能让被授权方看到机内登录态，请谨慎。", strong = true),
    )),
    LegalSection("存储、权利与联系", listOf(
        p("个人信息原则上存储在中华人民共和国境内。查询与更正通过「我的 → 账号」。删除、撤回同意、注销通过应用内客服申请。", strong = true),
        p("个人信息处理者：$PLATFORM_ENTITY。意见、投诉与权利请求请通过应用内客服提交。"),
    )),
)
