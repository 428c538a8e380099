/*
 * Holds a fixed, ordered list of avatar, expression and wallpaper templates, each built by one of
 * three private builders that fill a DesignState with that kind's character placement, decorations
 * and one caption. Callers filter the list by WorkType, look items up by id, or call
 * randomExpression for a state copied from a random expression template and then re-rolled.
 */
package com.selvafen.cutefrog

object TemplateCatalog {
    /**
     * Keeps at most five decorations, alternating x 0.16 and 0.84 by index and moving each 0.17
     * lower; for example, E06's third decoration (i=2) gets x 0.16, y 0.64 and a fourth Transform
     * argument of 20. The frame is always 0.
     */
    private fun expression(id: String, name: String, characterId: Int, transparent: Boolean, bg: Int, text: String, decors: List<Int>): TemplateItem =
        TemplateItem(id, name, DesignState(type = WorkType.EXPRESSION, templateId = id, characterId = characterId, backgroundId = bg, frameId = 0, transparentBackground = transparent, characterTransform = Transform(0.50f, 0.61f, 0.67f), decorations = decors.take(5).mapIndexed { i, d -> DecorElement(d, Transform(if (i % 2 == 0) 0.16f else 0.84f, 0.30f + i * 0.17f, 0.12f, i * 10f)) }.toMutableList(), texts = mutableListOf(TextElement(text, style = 1, transform = Transform(0.5f, 0.14f, 0.115f)))))

    /**
     * Uses one decoration id twice, mirrored at x 0.18 and 0.82 with fourth arguments of opposite
     * sign.
     */
    private fun wallpaper(id: String, name: String, characterId: Int, bg: Int, frame: Int, text: String, decor: Int): TemplateItem =
        TemplateItem(id, name, DesignState(type = WorkType.WALLPAPER, templateId = id, characterId = characterId, backgroundId = bg, frameId = frame, characterTransform = Transform(0.50f, 0.72f, 0.58f), decorations = mutableListOf(DecorElement(decor, Transform(0.18f, 0.56f, 0.09f, -12f)), DecorElement(decor, Transform(0.82f, 0.48f, 0.07f, 14f))), texts = mutableListOf(TextElement(text, style = 1, transform = Transform(0.5f, 0.18f, 0.065f)))))

    /**
     * Unlike the other two builders, the caption keeps TextElement's default style.
     */
    private fun avatar(id: String, name: String, characterId: Int, bg: Int, frame: Int, text: String, decor: Int): TemplateItem =
        TemplateItem(id, name, DesignState(type = WorkType.AVATAR, templateId = id, characterId = characterId, backgroundId = bg, frameId = frame, characterTransform = Transform(0.50f, 0.61f, 0.67f), decorations = mutableListOf(DecorElement(decor, Transform(0.80f, 0.27f, 0.11f, 12f))), texts = mutableListOf(TextElement(text, transform = Transform(0.5f, 0.16f, 0.10f)))))

    val presets = listOf("哈哈哈","忍不住了","太好笑了","笑出眼泪","今天真开心","开心一下","乐得冒泡","我先笑一会儿","好耶","让我想想","你看这里","原来如此","收到","没问题","加油","谢谢","太棒了","真的假的","我来了","下次见")

    /**
     * Order matters: byId falls back to the first entry, A01, for unknown ids, and forType keeps
     * this order.
     */
    val all: List<TemplateItem> = buildList {
        add(avatar("A01","经典造型",1,2,1,"你好",1))
        add(avatar("A02","暖心造型",2,4,3,"今天也开心",6))
        add(avatar("A03","思考造型",3,7,1,"让我想想",12))
        add(avatar("A04","哈哈大笑",5,3,2,"哈哈哈",9))
        add(avatar("A05","笑出眼泪",8,2,5,"笑出眼泪",4))
        add(avatar("A06","你看这里",4,3,7,"你看这里",13))
        add(expression("E01","哈哈哈",5,true,0,"哈哈哈", listOf(1,2)))
        add(expression("E02","笑不活了",6,true,0,"忍不住了", listOf(4,5,8)))
        add(expression("E03","你看这个",4,false,4,"你看这里", listOf(13)))
        add(expression("E04","太好笑了",5,false,2,"太好笑了", listOf(2,9)))
        add(expression("E05","好耶",7,false,3,"好耶", listOf(10,7)))
        add(expression("E06","让我想想",3,false,7,"让我想想", listOf(12,14,15)))
        add(expression("E07","笑出眼泪",8,true,5,"笑出眼泪", listOf(4,5,1)))
        add(expression("E08","乐得冒泡",8,false,3,"乐得冒泡", listOf(6,7,3)))
        add(wallpaper("W01","经典站立",1,4,1,"保持开心",1))
        add(wallpaper("W02","今天也开心",2,4,3,"今天也开心",7))
        add(wallpaper("W03","哈哈能量",5,2,2,"哈哈能量",9))
        add(wallpaper("W04","忍不住了",6,3,5,"忍不住了",8))
        add(wallpaper("W05","清新极简",1,7,1,"简单快乐",3))
        add(wallpaper("W06","星光大笑",8,5,5,"笑出眼泪",2))
        add(wallpaper("W07","今天好耶",7,3,3,"今天好耶",10))
        add(wallpaper("W08","思考一下",3,7,1,"让我想想",15))
    }
    fun forType(type: WorkType): List<TemplateItem> = all.filter { it.state.type == type }
    fun byId(id: String): TemplateItem = all.firstOrNull { it.id == id } ?: all.first()
    /**
     * Works on deepCopy(true) of the picked template's state and then overwrites each shown field,
     * so transparentBackground comes out true one time in three and characterId is drawn only from
     * 4 to 8.
     */
    fun randomExpression(): DesignState = forType(WorkType.EXPRESSION).random().state.deepCopy(true).apply {
        templateId = "RANDOM"; characterId = (4..8).random(); backgroundId = listOf(2,3,4,5,7).random(); frameId = (0..7).random(); transparentBackground = listOf(true,false,false).random()
        // The positional arguments are content, color, style and transform: a random preset, a
        // random textColors entry and a style from 0 to 3.
        texts = mutableListOf(TextElement(presets.random(), textColors.random(), (0..3).random(), Transform(y = 0.16f, scale = 0.11f)))
        // Picks one to three distinct decoration ids from 1 to 16 by shuffling. With i=0 the
        // Transform is (0.18, 0.28, 0.12, -12), and with i=2 it is (0.18, 0.64, 0.16, 12).
        decorations = (1..16).shuffled().take((1..3).random()).mapIndexed { i, d -> DecorElement(d, Transform(if (i%2==0) 0.18f else 0.82f, 0.28f+i*0.18f, 0.12f+i*0.02f, (i - 1)*12f)) }.toMutableList()
    }
    /**
     * This is declared after all, but only randomExpression reads it, and only when called, so
     * initialization order does not matter.
     */
    val textColors = listOf(0xFF3B332B.toInt(),0xFFFFFFFF.toInt(),0xFFC8871E.toInt(),0xFFF06B83.toInt(),0xFF4978B8.toInt(),0xFF388E6C.toInt(),0xFF263458.toInt(),0xFF7B4B94.toInt())
}
