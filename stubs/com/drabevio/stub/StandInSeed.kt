// Stand-in for the app's server (the real server is a separate program): the nine modules' schemas,
// the dictionaries and the system settings it starts with. Used by StandInServer.kt.
package com.drabevio.stub

/** One schema field; [dict] names a dictionary type whose enabled entries become the options. */
class Fld(
    val field: String, val title: String, val type: String = "text", val required: Boolean = false,
    val options: List<String> = emptyList(), val dict: String = "", val keyboard: String? = null,
    val multiline: Boolean = false, val readonly: Boolean = false, val hint: String? = null,
)

/** One list filter: type "dict"/"status" (equality on [param]) or "age" (age_from/age_to). */
class Flt(
    val key: String, val label: String, val type: String = "dict", val param: String = key,
    val options: List<Pair<String, String>> = emptyList(), val dict: String = "", val default: String = "",
)

/** One summary figure, counted from the filtered rows. */
class Sum(val key: String, val label: String, val unit: String = "", val decimals: Int = 0, val calc: (List<Map<String, String>>) -> Double)

class Measure(val field: String, val label: String, val unit: String, val decimals: Int = 2)

class Mod(
    val key: String, val label: String, val table: String, val group: String, val countUnit: String,
    val searchHint: String, val fields: List<Fld>, val lines: List<List<String>>, val badges: List<String>,
    val groups: List<Pair<String, List<String>>>, val filters: List<Flt>, val summary: List<Sum> = emptyList(),
    val measures: List<Measure> = emptyList(), val groupBy: String = "", val groupUnit: String = "",
    val nameSuffix: String = "", val uniqueIdCard: Boolean = true, val crop: String = "",
)

class SettingDef(
    val group: String, val key: String, val label: String, val value: String, val type: String = "text",
    val admin: Int = 1, val options: List<Pair<String, String>>? = null, val min: Int? = null, val max: Int? = null,
    val placeholder: String = "", val hint: String = "",
)

class SettingGroupDef(val name: String, val title: String, val desc: String, val site: Int)

const val ROLE_SYSTEM = "系统管理员"
val ROLES = listOf(ROLE_SYSTEM, "村级管理员", "电工", "超级管理员", "普通管理员")

private fun opts(vararg v: String) = v.map { it to it }
private fun count(): (List<Map<String, String>>) -> Double = { rows -> rows.size.toDouble() }
private fun countIf(p: (Map<String, String>) -> Boolean): (List<Map<String, String>>) -> Double = { rows -> rows.count(p).toDouble() }
private fun total(field: String): (List<Map<String, String>>) -> Double = { rows -> rows.sumOf { it[field]?.toDoubleOrNull() ?: 0.0 } }
private fun distinct(field: String): (List<Map<String, String>>) -> Double =
    { rows -> rows.mapNotNull { it[field]?.takeIf(String::isNotBlank) }.toSet().size.toDouble() }

private val NAME = Fld("name", "姓名", required = true)
private val ID_CARD = Fld("id_card", "公民身份号码", required = true, hint = "15 位或 18 位")
private val GENDER = Fld("gender", "性别", "select", options = listOf("男", "女"))
private val BIRTH = Fld("birth_date", "出生日期", "date")
private val PHONE = Fld("phone", "联系电话", keyboard = "phone")
private val GROUP = Fld("village_group", "村民小组", "select", dict = "village_group")
private val ADDRESS = Fld("address", "住址")
private val REMARK = Fld("remark", "备注", multiline = true)
private val PERSON_STATUS = listOf("正常", "迁出", "死亡", "失联", "注销")

private fun statusFilter(values: List<String>, label: String = "状态") =
    Flt("status", label, "status", options = opts(*values.toTypedArray()) + ("全部" to "全部"), default = "正常")
private val AGE = Flt("age", "年龄", "age")
private val GENDER_F = Flt("gender", "性别", options = opts("男", "女"))
private val GROUP_F = Flt("village_group", "村民小组", dict = "village_group")
private val AGE_60: (Map<String, String>) -> Boolean = { (it["age"]?.toIntOrNull() ?: -1) >= 60 }

private fun insurance(key: String, label: String, crop: String) = Mod(
    key, label, "insurance", "farm", "户", "姓名 / 身份证号 / 地块位置",
    listOf(NAME.copyTitle("投保人"), ID_CARD, PHONE, GROUP,
        Fld("area", "投保面积（亩）", "number", required = true, keyboard = "number"),
        Fld("premium", "保费（元）", "number", keyboard = "number"),
        Fld("plot_location", "地块位置"), Fld("policy_year", "投保年度", keyboard = "number"), REMARK),
    lines = listOf(listOf("village_group", "policy_year"), listOf("plot_location")),
    badges = emptyList(),
    groups = listOf("投保人" to listOf("name", "id_card", "age_text", "phone", "village_group"),
        "投保信息" to listOf("crop", "policy_year", "area", "premium", "plot_location"), "其他" to listOf("remark", "updated_at")),
    filters = listOf(GROUP_F, AGE),
    summary = listOf(Sum("total", "投保户", "户", calc = count()), Sum("area", "投保面积", "亩", 2, total("area")),
        Sum("premium", "保费", "元", 2, total("premium"))),
    measures = listOf(Measure("area", "", "亩"), Measure("premium", "保费", "元")),
    crop = crop,
)

private fun Fld.copyTitle(t: String) = Fld(field, t, type, required, options, dict, keyboard, multiline, readonly, hint)

val MODULES: List<Mod> = listOf(
    Mod("villager", "户籍名册", "villager", "person", "人", "姓名 / 身份证号 / 户号 / 电话",
        listOf(NAME, ID_CARD, GENDER, BIRTH, Fld("nation", "民族"), PHONE,
            Fld("household_no", "户号", required = true),
            Fld("relation", "与户主关系", "select", options = listOf("户主", "配偶", "子", "女", "儿媳", "女婿", "孙子女", "父母", "兄弟姐妹", "其他")),
            GROUP, ADDRESS, Fld("status", "人员状态", "select", options = PERSON_STATUS),
            Fld("bank_type", "社保卡开户行", "select", dict = "bank"), Fld("bank_card", "社保卡号", keyboard = "number"), REMARK),
        lines = listOf(listOf("gender", "age_text", "relation"), listOf("village_group", "household_no"), listOf("id_card")),
        badges = listOf("status"),
        groups = listOf("基本信息" to listOf("name", "gender", "birth_date", "age_text", "nation", "id_card", "phone"),
            "户籍信息" to listOf("household_no", "relation", "household_head", "village_group", "address", "status"),
            "社保卡" to listOf("bank_type", "bank_card"), "其他" to listOf("remark", "updated_at")),
        filters = listOf(statusFilter(PERSON_STATUS), GENDER_F,
            Flt("relation", "与户主关系", options = opts("户主", "配偶", "子", "女", "父母", "其他")), GROUP_F, AGE),
        summary = listOf(Sum("total", "人数", "人", calc = count()), Sum("households", "户数", "户", calc = distinct("household_no")),
            Sum("male", "男", "人", calc = countIf { it["gender"] == "男" }), Sum("female", "女", "人", calc = countIf { it["gender"] == "女" }),
            Sum("elder", "60岁以上", "人", calc = countIf(AGE_60))),
        groupBy = "household_no", groupUnit = "户"),
    Mod("party", "党员名册", "party", "person", "人", "姓名 / 身份证号 / 支部",
        listOf(NAME, ID_CARD, GENDER, BIRTH, PHONE,
            Fld("education", "学历", "select", options = listOf("小学", "初中", "高中", "中专", "大专", "本科及以上")),
            Fld("party_type", "党员类别", "select", required = true, options = listOf("正式党员", "预备党员")),
            Fld("join_date", "入党日期", "date"),
            Fld("branch", "所在支部", "select", options = listOf("第一党支部", "第二党支部", "第三党支部")),
            GROUP, Fld("status", "党籍状态", "select", options = listOf("正常", "转出党籍", "开除党籍", "死亡")), REMARK),
        lines = listOf(listOf("gender", "age_text", "party_type"), listOf("branch", "join_date")),
        badges = listOf("status"),
        groups = listOf("基本信息" to listOf("name", "gender", "birth_date", "age_text", "id_card", "phone", "education", "village_group"),
            "党员信息" to listOf("party_type", "join_date", "branch", "status"), "其他" to listOf("remark", "updated_at")),
        filters = listOf(statusFilter(listOf("正常", "转出党籍", "开除党籍", "死亡"), "党籍状态"),
            Flt("party_type", "党员类别", options = opts("正式党员", "预备党员")),
            Flt("branch", "所在支部", options = opts("第一党支部", "第二党支部", "第三党支部")), GENDER_F, AGE),
        summary = listOf(Sum("total", "党员", "人", calc = count()),
            Sum("formal", "正式党员", "人", calc = countIf { it["party_type"] == "正式党员" }),
            Sum("probationary", "预备党员", "人", calc = countIf { it["party_type"] == "预备党员" }))),
    Mod("retired", "退役军人", "retired", "person", "人", "姓名 / 身份证号",
        listOf(NAME, ID_CARD, GENDER, BIRTH, PHONE,
            Fld("service_type", "服役类别", "select", options = listOf("义务兵", "士官", "军官")),
            Fld("enlist_date", "入伍时间", "date"), Fld("discharge_date", "退役时间", "date"), Fld("unit", "原部队"),
            GROUP, Fld("status", "人员状态", "select", options = listOf("正常", "迁出", "死亡")), REMARK),
        lines = listOf(listOf("gender", "age_text", "service_type"), listOf("enlist_date", "discharge_date")),
        badges = listOf("status"),
        groups = listOf("基本信息" to listOf("name", "gender", "birth_date", "age_text", "id_card", "phone", "village_group"),
            "服役信息" to listOf("service_type", "enlist_date", "discharge_date", "unit", "status"), "其他" to listOf("remark", "updated_at")),
        filters = listOf(statusFilter(listOf("正常", "迁出", "死亡")), Flt("service_type", "服役类别", options = opts("义务兵", "士官", "军官")), GENDER_F, AGE),
        summary = listOf(Sum("total", "退役军人", "人", calc = count()), Sum("elder", "60岁以上", "人", calc = countIf(AGE_60)))),
    Mod("disabled", "残疾人员", "disabled", "person", "人", "姓名 / 身份证号 / 残疾证号",
        listOf(NAME, ID_CARD, GENDER, BIRTH, PHONE, Fld("cert_no", "残疾证号"),
            Fld("disability_type", "残疾类别", "select", required = true, options = listOf("视力", "听力", "言语", "肢体", "智力", "精神", "多重")),
            Fld("disability_level", "残疾等级", "select", options = listOf("一级", "二级", "三级", "四级")),
            Fld("subsidy", "每月补贴（元）", "number", keyboard = "number"),
            GROUP, Fld("status", "人员状态", "select", options = listOf("正常", "迁出", "死亡")), REMARK),
        lines = listOf(listOf("gender", "age_text", "disability_type", "disability_level"), listOf("cert_no")),
        badges = listOf("status"),
        groups = listOf("基本信息" to listOf("name", "gender", "birth_date", "age_text", "id_card", "phone", "village_group"),
            "残疾信息" to listOf("cert_no", "disability_type", "disability_level", "subsidy", "status"), "其他" to listOf("remark", "updated_at")),
        filters = listOf(statusFilter(listOf("正常", "迁出", "死亡")),
            Flt("disability_type", "残疾类别", options = opts("视力", "听力", "言语", "肢体", "智力", "精神", "多重")),
            Flt("disability_level", "残疾等级", options = opts("一级", "二级", "三级", "四级")), AGE),
        summary = listOf(Sum("total", "残疾人员", "人", calc = count()),
            Sum("severe", "一二级", "人", calc = countIf { it["disability_level"] == "一级" || it["disability_level"] == "二级" }),
            Sum("subsidy", "每月补贴", "元", 2, total("subsidy"))),
        measures = listOf(Measure("subsidy", "补贴", "元"))),
    Mod("welfare", "兜底保障", "welfare", "person", "户", "姓名 / 身份证号",
        listOf(NAME, ID_CARD, GENDER, BIRTH, PHONE,
            Fld("welfare_type", "保障类别", "select", required = true, options = listOf("低保", "特困供养", "临时救助")),
            Fld("members", "保障人数", "number", keyboard = "number"), Fld("amount", "月保障金（元）", "number", keyboard = "number"),
            Fld("start_date", "纳入日期", "date"), Fld("person_status", "户籍状态", "select", options = PERSON_STATUS),
            GROUP, Fld("status", "保障状态", "select", options = listOf("正常", "停保")), REMARK),
        lines = listOf(listOf("gender", "age_text", "welfare_type"), listOf("start_date")),
        badges = listOf("status", "person_status"),
        groups = listOf("基本信息" to listOf("name", "gender", "birth_date", "age_text", "id_card", "phone", "village_group", "person_status"),
            "保障信息" to listOf("welfare_type", "members", "amount", "start_date", "status"), "其他" to listOf("remark", "updated_at")),
        filters = listOf(statusFilter(listOf("正常", "停保"), "保障状态"),
            Flt("welfare_type", "保障类别", options = opts("低保", "特困供养", "临时救助")), AGE),
        summary = listOf(Sum("total", "保障户", "户", calc = count()), Sum("members", "保障人数", "人", calc = total("members")),
            Sum("amount", "月保障金", "元", 2, total("amount"))),
        measures = listOf(Measure("amount", "", "元/月"), Measure("members", "", "人", 0))),
    Mod("bank", "社保卡号", "villager", "person", "人", "姓名 / 身份证号 / 卡号",
        listOf(Fld("name", "姓名", readonly = true), Fld("id_card", "公民身份号码", readonly = true),
            Fld("bank_type", "开户银行", "select", dict = "bank"), Fld("bank_card", "社保卡号", keyboard = "number")),
        lines = listOf(listOf("village_group", "household_no"), listOf("bank_type", "bank_card")),
        badges = listOf("status"),
        groups = listOf("基本信息" to listOf("name", "id_card", "village_group", "household_no"), "社保卡" to listOf("bank_type", "bank_card")),
        filters = listOf(Flt("card", "登记情况", options = listOf("done" to "已登记", "todo" to "未登记")),
            Flt("bank_type", "开户银行", dict = "bank"), GROUP_F, AGE)),
    insurance("insurance_wheat", "小麦保险", "小麦"),
    insurance("insurance_corn", "玉米保险", "玉米"),
    Mod("land", "土地确权", "land", "farm", "块", "姓名 / 身份证号 / 地块编码",
        listOf(NAME.copyTitle("承包方代表"), ID_CARD, PHONE, GROUP, Fld("plot_no", "地块编码", required = true),
            Fld("plot_name", "地块名称"), Fld("land_type", "地类", "select", options = listOf("水田", "旱地", "林地", "园地", "其他")),
            Fld("area", "确权面积（亩）", "number", required = true, keyboard = "number"), Fld("contract_no", "承包合同编号"), REMARK),
        lines = listOf(listOf("village_group", "land_type"), listOf("plot_no", "plot_name")),
        badges = emptyList(),
        groups = listOf("承包方" to listOf("name", "id_card", "age_text", "phone", "village_group"),
            "地块信息" to listOf("plot_no", "plot_name", "land_type", "area", "contract_no"), "其他" to listOf("remark", "updated_at")),
        filters = listOf(Flt("land_type", "地类", options = opts("水田", "旱地", "林地", "园地", "其他")), GROUP_F),
        summary = listOf(Sum("plots", "地块", "块", calc = count()), Sum("households", "承包户", "户", calc = distinct("id_card")),
            Sum("area", "确权面积", "亩", 2, total("area"))),
        measures = listOf(Measure("area", "", "亩")),
        groupBy = "id_card", groupUnit = "户", nameSuffix = "name_extra_group", uniqueIdCard = false),
)

/** Titles (the schema's line_labels) of the keys a record carries besides its fields, which the groups list too. */
val LINE_LABELS = linkedMapOf("age_text" to "年龄", "household_head" to "户主", "household_id" to "所属户", "updated_at" to "更新时间")

/** Dictionary types and their first entries. */
val DICT_TYPES = linkedMapOf("bank" to "社保卡开户银行", "village_group" to "村民小组")
val DICT_SEED = listOf(
    "bank" to "中国农业银行", "bank" to "农村商业银行", "bank" to "中国邮政储蓄银行", "bank" to "中国建设银行", "bank" to "中国工商银行",
    "village_group" to "一组", "village_group" to "二组", "village_group" to "三组", "village_group" to "四组", "village_group" to "五组",
)

val SETTING_GROUPS = listOf(
    SettingGroupDef("basic", "基本信息", "", 0),
    SettingGroupDef("list", "列表显示", "各村独立保存", 1),
    SettingGroupDef("app", "App 升级", "安装包地址留空表示没有新版本", 0),
)

val SETTINGS = listOf(
    SettingDef("basic", "org_name", "单位名称", "村民委员会"),
    SettingDef("list", "page_size", "列表显示条数", "20", "number", admin = 0, min = 10, max = 100),
    SettingDef("app", "app_update_enabled", "开启 App 升级", "0", "select", options = listOf("1" to "开启", "0" to "关闭")),
    SettingDef("app", "app_version_name", "最新版本号", "", placeholder = "例如 1.6.7"),
    SettingDef("app", "app_version_code", "版本序号", "", "number", hint = "留空时按版本号推算"),
    SettingDef("app", "app_download_url", "安装包地址", "", placeholder = "http://…/download/app.apk", hint = "留空表示没有新版本"),
    SettingDef("app", "app_update_note", "更新说明", "", "textarea"),
    SettingDef("app", "app_force_update", "强制升级", "0", "select", options = listOf("1" to "是", "0" to "否")),
    SettingDef("app", "min_app_version", "最低可用版本", "1.0.0"),
)
