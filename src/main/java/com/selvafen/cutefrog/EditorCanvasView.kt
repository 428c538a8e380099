/*
 * Provides a touch-driven canvas for editing a design of one character image with decorations,
 * text and a frame, and a static renderer that draws the same design onto a screen canvas or an
 * exported bitmap. A tap hit-tests the design; dragging moves the selected item, and a two-finger
 * gesture scales and rotates it. The gesture writes into the shared `state` object as it goes, and
 * on release a copy is reported through `onGestureCommitted`, but only if the serialized state
 * changed. Both on-screen drawing and `renderBitmap` go through `renderDesign`, which paints in a
 * fixed back-to-front order that hit-testing walks in reverse.
 */
package com.selvafen.cutefrog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@SuppressLint("ViewConstructor")
class EditorCanvasView(context: Context) : View(context) {
    /**
     * NONE and CHARACTER carry no list position, so `selectedIndex` stays -1 for both; DECOR and
     * TEXT index into `state.decorations` and `state.texts`.
     */
    enum class SelectedKind { NONE, CHARACTER, DECOR, TEXT }

    /**
     * Supplies the character bitmap by `characterId`, both for drawing and for the character's hit
     * box.
     */
    private val repository = CharacterRepository(context.applicationContext)
    /**
     * Shared by the error message in `onDraw`, text measuring in `textBounds` and the selection
     * outline, so each of these sets the paint fields it relies on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Lets a failing render be reported at most once per state, even though `onDraw` fails again
     * on every redraw; `setDesignState` clears it.
     */
    private var renderErrorReported = false

    /**
     * Starts as a copy of the catalog's E01 template until `setDesignState` is called.
     */
    var state = TemplateCatalog.byId("E01").state.deepCopy(true)
        private set

    var selectedKind = SelectedKind.NONE
        private set

    /**
     * -1 whenever the selection is not a decoration or a text.
     */
    var selectedIndex = -1
        private set

    var showGuides = true
    var onGestureCommitted: ((DesignState) -> Unit)? = null
    var onSelectionChanged: (() -> Unit)? = null
    var onRenderError: ((RuntimeException) -> Unit)? = null

    /**
     * Snapshot taken when a gesture starts, compared against `state` on release to decide whether
     * anything changed.
     */
    private var gestureStart: DesignState? = null
    /**
     * Finger spacing in pixels when the second pointer went down; 0 means it has not been set yet.
     */
    private var initialDistance = 0f
    private var initialAngle = 0f
    /**
     * Copy of the selected item's transform when the gesture began; moves are applied relative to
     * it, not added up step by step.
     */
    private var initialTransform: Transform = Transform()
    private var downX = 0f
    private var downY = 0f
    private var gestureChanged = false

    init {
        background = ColorDrawable(Color.WHITE)
        isClickable = true
    }

    /**
     * Gestures change `state` in place, so the view keeps the result of `deepCopy` rather than the
     * caller's object. `requestLayout` is needed because a new work type can change the aspect
     * ratio that `onMeasure` computes.
     */
    fun setDesignState(newState: DesignState, keepSelection: Boolean = false) {
        state = newState.deepCopy()
        renderErrorReported = false
        if (!keepSelection) clearSelection()
        invalidate()
        requestLayout()
    }

    fun clearSelection() {
        selectedKind = SelectedKind.NONE
        selectedIndex = -1
        onSelectionChanged?.invoke()
        invalidate()
    }

    /**
     * Only decorations and texts can be removed; the character, an empty selection or an index
     * that has fallen out of range all return false and change nothing.
     */
    fun deleteSelection(): Boolean {
        val deleted = when (selectedKind) {
            SelectedKind.DECOR -> if (selectedIndex in state.decorations.indices) {
                state.decorations.removeAt(selectedIndex)
                true
            } else false
            SelectedKind.TEXT -> if (selectedIndex in state.texts.indices) {
                state.texts.removeAt(selectedIndex)
                true
            } else false
            else -> false
        }
        // Clearing after a removal stops `selectedIndex` from pointing at whatever element moved
        // into the freed slot.
        if (deleted) clearSelection()
        return deleted
    }

    /**
     * Fits the largest box of the work type's ratio into the offered size. For a 1080×1920 type
     * offered 1000×1500: ratio 0.5625, heightFromWidth 1777 exceeds 1500, so the view measures
     * 843×1500.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        val ratio = state.type.width.toFloat() / state.type.height.toFloat()
        val heightFromWidth = (availableWidth / ratio).toInt()
        val width = if (heightFromWidth > availableHeight) (availableHeight * ratio).toInt() else availableWidth
        val height = if (heightFromWidth > availableHeight) availableHeight else heightFromWidth
        // Keeps both sides at least 1 so the touch code, which divides by width and height, never
        // sees zero.
        setMeasuredDimension(width.coerceAtLeast(1), height.coerceAtLeast(1))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Any RuntimeException from rendering, such as a missing bitmap, is drawn as a plain panel
        // with a fixed message rather than allowed to escape the draw pass.
        try {
            renderDesign(canvas, state, repository, previewChecker = true, guides = showGuides)
        } catch (exception: RuntimeException) {
            canvas.drawColor(0xFFF7F4EE.toInt())
            paint.color = 0xFF6A5548.toInt()
            paint.textAlign = Paint.Align.CENTER
            // Text size is 5.5% of the shorter side, so on a 1000-pixel-wide view the message is
            // 55 px tall.
            paint.textSize = minOf(width, height).coerceAtLeast(1) * 0.055f
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("预览暂时无法显示", width / 2f, height / 2f, paint)
            if (!renderErrorReported) {
                renderErrorReported = true
                // Posting runs the callback after the current draw pass finishes instead of during
                // it.
                post { onRenderError?.invoke(exception) }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Moves divide by width and height, so no gesture is handled before the view has been laid
        // out.
        if (width == 0 || height == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag once this view has the touch.
                parent.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                // Selection is decided before the snapshot, so tapping empty space clears the
                // selection, and every later move edits what was hit here.
                selectAt(event.x, event.y)
                gestureStart = state.deepCopy()
                initialTransform = selectedTransform()?.copy() ?: Transform()
                gestureChanged = false
                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger with nothing selected is passed to the default handling and does
                // not start scale or rotate.
                if (event.pointerCount < 2 || selectedKind == SelectedKind.NONE) return super.onTouchEvent(event)
                initialDistance = distance(event)
                initialAngle = angle(event)
                initialTransform = selectedTransform()?.copy() ?: Transform()
                // Re-snapshots and restarts from the current transform, so switching from dragging
                // to pinching does not jump.
                gestureStart = state.deepCopy()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // With nothing selected, moves are consumed but change nothing.
                val transform = selectedTransform() ?: return true
                if (event.pointerCount >= 2) {
                    val newDistance = distance(event).coerceAtLeast(1f)
                    // Sets the start distance if it is still unset, so the scale ratio begins at 1
                    // instead of dividing by zero.
                    if (initialDistance <= 0f) initialDistance = newDistance
                    // Scale is the start scale times the change in finger spacing: spacing going
                    // from 200 to 300 px turns 0.4 into 0.6. The result is clamped to 0.05–1.45.
                    transform.scale = (initialTransform.scale * newDistance / initialDistance).coerceIn(MIN_SCALE, MAX_SCALE)
                    // Adds the change in the angle between the two fingers, in degrees, to the
                    // starting rotation.
                    transform.rotation = initialTransform.rotation + angle(event) - initialAngle
                } else {
                    // Drag distance is converted to a fraction of the view. Moving 100 px on a
                    // 1000 px view takes x from 0.5 to 0.6, clamped to 0.04–0.96 so the item's
                    // centre stays inside the canvas.
                    transform.x = (initialTransform.x + (event.x - downX) / width).coerceIn(MIN_X, MAX_X)
                    transform.y = (initialTransform.y + (event.y - downY) / height).coerceIn(MIN_Y, MAX_Y)
                }
                gestureChanged = true
                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Restarts the drag from a finger that stays down and from the current transform, so
                // lifting one finger of a pinch does not jump.
                val remaining = if (event.actionIndex == 0) 1 else 0
                downX = event.getX(remaining)
                downY = event.getY(remaining)
                initialTransform = selectedTransform()?.copy() ?: Transform()
                initialDistance = 0f
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                // Comparing JSON text means a drag that ends exactly where it started commits
                // nothing, even though `gestureChanged` was set.
                if (gestureChanged && gestureStart?.toJson()?.toString() != state.toJson().toString()) {
                    onGestureCommitted?.invoke(state.deepCopy())
                }
                gestureStart = null
                initialDistance = 0f
                // Routes the end of every touch through `performClick` so click listeners and
                // accessibility click events still fire for this custom touch handling.
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Hit-tests from the top of the drawing order down: texts, then decorations, then the
     * character. Each list is walked in reverse because later entries are drawn over earlier ones.
     * The first box that contains the point wins.
     */
    private fun selectAt(x: Float, y: Float) {
        val previousKind = selectedKind
        val previousIndex = selectedIndex
        selectedKind = SelectedKind.NONE
        selectedIndex = -1
        for (index in state.texts.indices.reversed()) {
            if (textBounds(state.texts[index]).contains(x, y)) {
                selectedKind = SelectedKind.TEXT
                selectedIndex = index
                break
            }
        }
        if (selectedKind == SelectedKind.NONE) {
            for (index in state.decorations.indices.reversed()) {
                if (decorBounds(state.decorations[index]).contains(x, y)) {
                    selectedKind = SelectedKind.DECOR
                    selectedIndex = index
                    break
                }
            }
        }
        if (selectedKind == SelectedKind.NONE && characterBounds(state).contains(x, y)) {
            selectedKind = SelectedKind.CHARACTER
        }
        // Listeners hear only about real changes, so tapping the same item again does not fire the
        // callback.
        if (previousKind != selectedKind || previousIndex != selectedIndex) {
            onSelectionChanged?.invoke()
        }
    }

    private fun selectedTransform(): Transform? = when (selectedKind) {
        SelectedKind.CHARACTER -> state.characterTransform
        SelectedKind.DECOR -> state.decorations.getOrNull(selectedIndex)?.transform
        SelectedKind.TEXT -> state.texts.getOrNull(selectedIndex)?.transform
        SelectedKind.NONE -> null
    }

    /**
     * The character's height is the view height times its scale, and its width follows the
     * bitmap's aspect ratio. On a 1000 px tall view with scale 0.6 and a 400×800 bitmap, the box
     * is 300×600, centred at the transform's fractional position.
     */
    private fun characterBounds(design: DesignState): RectF {
        val bitmap = repository.get(design.characterId)
        val displayHeight = height * design.characterTransform.scale
        val displayWidth = bitmap.width * displayHeight / bitmap.height
        val cx = width * design.characterTransform.x
        val cy = height * design.characterTransform.y
        return RectF(cx - displayWidth / 2f, cy - displayHeight / 2f, cx + displayWidth / 2f, cy + displayHeight / 2f)
    }

    /**
     * Square box whose side is 1.6 times the decoration's drawing size (shorter view side ×
     * scale). With a 1000 px shorter side and scale 0.1, the shapes are drawn at size 100 inside a
     * 160 px box.
     */
    private fun decorBounds(decor: DecorElement): RectF {
        val size = minOf(width, height) * decor.transform.scale * 1.6f
        val cx = width * decor.transform.x
        val cy = height * decor.transform.y
        return RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f)
    }

    /**
     * Measures with the shared paint using the same size rule as `drawText`: shorter side × scale,
     * split into lines by `textLines`. The box spans the widest line and 1.25 × size per line,
     * padded by 12 px on every side.
     */
    private fun textBounds(text: TextElement): RectF {
        val size = minOf(width, height) * text.transform.scale
        paint.textSize = size
        paint.typeface = if (text.style == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val lines = textLines(text.content)
        val widest = lines.maxOfOrNull { paint.measureText(it) } ?: size
        val textHeight = size * 1.25f * lines.size
        val cx = width * text.transform.x
        val cy = height * text.transform.y
        return RectF(cx - widest / 2f - 12f, cy - textHeight / 2f - 12f, cx + widest / 2f + 12f, cy + textHeight / 2f + 12f)
    }

    /**
     * Reads pointer indices 0 and 1, so callers must have at least two pointers down.
     */
    private fun distance(event: MotionEvent): Float {
        val dx = event.getX(1) - event.getX(0)
        val dy = event.getY(1) - event.getY(0)
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Returns the direction from the first pointer to the second in degrees, in the range that
     * `atan2` gives after conversion (-180 to 180).
     */
    private fun angle(event: MotionEvent): Float {
        val dx = event.getX(1) - event.getX(0)
        val dy = event.getY(1) - event.getY(0)
        return Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
    }

    /**
     * Outlines the selected item's hit box with a dashed rounded rectangle: 12 px drawn, 8 px gap.
     * A stale index gives a null box and nothing is drawn.
     */
    private fun drawSelection(canvas: Canvas) {
        val bounds = when (selectedKind) {
            SelectedKind.CHARACTER -> characterBounds(state)
            SelectedKind.DECOR -> state.decorations.getOrNull(selectedIndex)?.let { decorBounds(it) }
            SelectedKind.TEXT -> state.texts.getOrNull(selectedIndex)?.let { textBounds(it) }
            SelectedKind.NONE -> null
        } ?: return
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = 0xFF7B4B94.toInt()
        paint.pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
        canvas.drawRoundRect(bounds, 12f, 12f, paint)
        // The path effect and style are reset because `textBounds` and the error path reuse this
        // paint and expect a plain fill.
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
    }

    /**
     * Drawing in the foreground pass puts the outline above the whole design, frame and guides
     * included.
     */
    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        drawSelection(canvas)
    }

    companion object {
        private const val MIN_SCALE = 0.05f
        private const val MAX_SCALE = 1.45f
        private const val MIN_X = 0.04f
        private const val MAX_X = 0.96f
        private const val MIN_Y = 0.04f
        private const val MAX_Y = 0.96f

        /**
         * Renders at the work type's own pixel size by default, with no checkerboard and no
         * guides. A transparent background therefore stays truly transparent in the ARGB_8888
         * result.
         */
        fun renderBitmap(
            context: Context,
            state: DesignState,
            width: Int = state.type.width,
            height: Int = state.type.height
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            renderDesign(canvas, state, CharacterRepository(context.applicationContext), previewChecker = false, guides = false)
            return bitmap
        }

        /**
         * Paints back to front: background, rotated character, decorations, texts, frame, then
         * wallpaper guides when asked. Positions are fractions of the canvas size, so the same
         * state renders the same way at any resolution. A fresh paint keeps the view's own paint
         * untouched.
         */
        private fun renderDesign(
            canvas: Canvas,
            state: DesignState,
            repository: CharacterRepository,
            previewChecker: Boolean,
            guides: Boolean
        ) {
            val width = canvas.width.toFloat()
            val height = canvas.height.toFloat()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            drawBackground(canvas, state, paint, previewChecker)
            val character = repository.get(state.characterId)
            // The character's scale is a fraction of canvas height, not of the shorter side as for
            // decorations and text.
            val baseHeight = height * state.characterTransform.scale
            val baseWidth = baseHeight * (character.width / character.height.toFloat())
            val cx = width * state.characterTransform.x
            val cy = height * state.characterTransform.y
            val destination = RectF(cx - baseWidth / 2f, cy - baseHeight / 2f, cx + baseWidth / 2f, cy + baseHeight / 2f)
            // Save and restore confine the rotation about the character's centre to the character
            // alone.
            canvas.save()
            canvas.rotate(state.characterTransform.rotation, cx, cy)
            canvas.drawBitmap(character, null, destination, paint)
            canvas.restore()
            state.decorations.forEach { drawDecor(canvas, it, paint) }
            state.texts.forEach { drawText(canvas, it, paint) }
            drawFrame(canvas, state.frameId, paint)
            if (guides && state.type == WorkType.WALLPAPER) drawWallpaperGuides(canvas, paint)
        }

        /**
         * For transparent designs, previews get a checkerboard and exports are cleared to
         * transparent pixels. Any other design is filled with a two-colour diagonal gradient
         * chosen by `backgroundId`.
         */
        private fun drawBackground(canvas: Canvas, state: DesignState, paint: Paint, previewChecker: Boolean) {
            if (state.transparentBackground) {
                if (previewChecker) {
                    // Each checker cell is the shorter side divided by 18, but at least 12 px:
                    // 1080 px wide gives 60 px cells, and 180 px gives 12 px cells.
                    val checker = (minOf(canvas.width, canvas.height) / 18f).coerceAtLeast(12f)
                    var y = 0f
                    var row = 0
                    while (y < canvas.height) {
                        var x = 0f
                        var col = 0
                        while (x < canvas.width) {
                            // Alternates colours on row plus column parity, so neighbouring cells
                            // always differ.
                            paint.color = if ((row + col) % 2 == 0) Color.WHITE else 0xFFE9E6DF.toInt()
                            // Clears any shader left on the paint so each cell is a flat colour.
                            paint.shader = null
                            canvas.drawRect(x, y, x + checker, y + checker, paint)
                            x += checker
                            col++
                        }
                        y += checker
                        row++
                    }
                } else {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
                return
            }
            // Any id outside 0–6 falls back to the last pair, so an unknown background still
            // draws.
            val colors = when (state.backgroundId) {
                0 -> intArrayOf(0xFFFFF1C9.toInt(), 0xFFF6C948.toInt())
                1 -> intArrayOf(0xFFFFE15E.toInt(), 0xFFFFFFFF.toInt())
                2 -> intArrayOf(0xFFBEE8C8.toInt(), 0xFFBBDCFB.toInt())
                3 -> intArrayOf(0xFFF4BED1.toInt(), 0xFFFFD1B8.toInt())
                4 -> intArrayOf(0xFFBBDCFB.toInt(), 0xFFFFFFFF.toInt())
                5 -> intArrayOf(0xFF263458.toInt(), 0xFF526A9E.toInt())
                6 -> intArrayOf(0xFFF6A53A.toInt(), 0xFFFFE28A.toInt())
                else -> intArrayOf(0xFFDDF3D6.toInt(), 0xFFF7FFF2.toInt())
            }
            // Runs the gradient from the top-left corner to the bottom-right, clamped at the ends.
            paint.shader = LinearGradient(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), colors, null, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
            // Cleared so later shapes drawing with this paint are not filled with the gradient.
            paint.shader = null
        }

        /**
         * Draws up to two lines centred on the text's position and rotated about it. Styles 0–2
         * draw a stroked outline first and then fill over it. Any other style draws a rounded pill
         * behind white glyphs.
         */
        private fun drawText(canvas: Canvas, text: TextElement, paint: Paint) {
            val size = minOf(canvas.width, canvas.height) * text.transform.scale
            val x = canvas.width * text.transform.x
            val y = canvas.height * text.transform.y
            paint.textSize = size
            paint.textAlign = Paint.Align.CENTER
            // The typeface is set before anything is measured because ascent, descent and
            // `measureText` depend on it.
            paint.typeface = when (text.style) {
                1 -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                2 -> Typeface.create("cursive", Typeface.BOLD)
                else -> Typeface.DEFAULT
            }
            val lines = textLines(text.content)
            canvas.save()
            canvas.rotate(text.transform.rotation, x, y)
            // Lines are spaced 1.12 × size apart and centred on y: with two lines the offsets are
            // -0.56 × size and +0.56 × size, and a single line sits at 0.
            lines.forEachIndexed { index, line ->
                val offset = (index - (lines.size - 1) / 2f) * size * 1.12f
                // Shifting by half of (descent + ascent) centres the glyphs vertically on the
                // line's position instead of sitting them on a baseline there.
                val baseline = y + offset - (paint.descent() + paint.ascent()) / 2f
                when (text.style) {
                    0 -> {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = size * 0.10f
                        paint.color = 0xFFFFF1C9.toInt()
                        canvas.drawText(line, x, baseline, paint)
                        paint.style = Paint.Style.FILL
                        paint.color = text.color
                        canvas.drawText(line, x, baseline, paint)
                    }
                    1 -> {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = size * 0.08f
                        paint.color = Color.WHITE
                        canvas.drawText(line, x, baseline, paint)
                        paint.style = Paint.Style.FILL
                        paint.color = text.color
                        canvas.drawText(line, x, baseline, paint)
                    }
                    2 -> {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = size * 0.09f
                        paint.color = 0xFF3B332B.toInt()
                        canvas.drawText(line, x, baseline, paint)
                        paint.style = Paint.Style.FILL
                        paint.color = 0xFFF6C948.toInt()
                        canvas.drawText(line, x, baseline, paint)
                    }
                    else -> {
                        // Width is measured after the typeface and size are set, so the pill fits
                        // the drawn line, with 0.25 × size added on each side.
                        val textWidth = paint.measureText(line)
                        paint.style = Paint.Style.FILL
                        paint.color = 0xFFF4BED1.toInt()
                        val rect = RectF(
                            x - textWidth / 2f - size * 0.25f,
                            baseline + paint.ascent() - size * 0.12f,
                            x + textWidth / 2f + size * 0.25f,
                            baseline + paint.descent() + size * 0.12f
                        )
                        canvas.drawRoundRect(rect, size * 0.24f, size * 0.24f, paint)
                        paint.color = Color.WHITE
                        canvas.drawText(line, x, baseline, paint)
                    }
                }
            }
            // Resets to FILL because the outline styles leave the paint on STROKE after some
            // branches.
            paint.style = Paint.Style.FILL
            canvas.restore()
        }

        /**
         * Draws a shape chosen by `decorId`, centred on the transform's position and rotated about
         * it. Size is the shorter canvas side times scale, and ids with no case draw nothing.
         */
        private fun drawDecor(canvas: Canvas, decor: DecorElement, paint: Paint) {
            val size = minOf(canvas.width, canvas.height) * decor.transform.scale
            val x = canvas.width * decor.transform.x
            val y = canvas.height * decor.transform.y
            canvas.save()
            canvas.rotate(decor.transform.rotation, x, y)
            paint.style = Paint.Style.FILL
            // Round caps matter only to the line-based shapes (3 and 9), which draw lines with
            // this paint.
            paint.strokeCap = Paint.Cap.ROUND
            when (decor.decorId) {
                1 -> drawStar(canvas, x, y, size, 0xFFF6C948.toInt(), paint)
                2 -> {
                    drawStar(canvas, x - size * 0.35f, y, size * 0.7f, 0xFFF6C948.toInt(), paint)
                    drawStar(canvas, x + size * 0.35f, y - size * 0.2f, size * 0.5f, Color.WHITE, paint)
                }
                3 -> {
                    paint.color = Color.WHITE
                    canvas.drawCircle(x, y, size * 0.12f, paint)
                    paint.strokeWidth = size * 0.12f
                    canvas.drawLine(x - size * 0.45f, y, x + size * 0.45f, y, paint)
                    canvas.drawLine(x, y - size * 0.45f, x, y + size * 0.45f, paint)
                }
                // Ids 4, 5 and 16 share the drop shape; only 16 uses a different colour.
                4, 5, 16 -> drawDrop(canvas, x, y, size, if (decor.decorId == 16) 0xFF7CC8F6.toInt() else 0xFF4AADE8.toInt(), paint)
                6 -> {
                    paint.color = 0x55FFFFFF
                    canvas.drawCircle(x, y, size * 0.42f, paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = size * 0.07f
                    paint.color = 0xFF7CC8F6.toInt()
                    canvas.drawCircle(x, y, size * 0.42f, paint)
                }
                7 -> {
                    repeat(3) { index ->
                        paint.color = 0x55FFFFFF
                        // Three translucent circles stepped 0.35 × size apart, with the middle one
                        // lowered by 0.22 × size and radii growing 0.22, 0.26, 0.30 × size.
                        canvas.drawCircle(x + (index - 1) * size * 0.35f, y + (index % 2) * size * 0.22f, size * (0.22f + index * 0.04f), paint)
                    }
                }
                8 -> {
                    paint.color = 0xFFF06B83.toInt()
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = size * 0.10f
                    for (direction in -1..1) {
                        // Three strokes with vertical radii 0.52, 0.60 and 0.68 × size, each
                        // sweeping from -55° to +55°, which is the right-hand side of the oval.
                        canvas.drawArc(RectF(x - size * 0.65f, y - size * (0.6f + direction * 0.08f), x + size * 0.65f, y + size * (0.6f + direction * 0.08f)), -55f, 110f, false, paint)
                    }
                }
                9 -> {
                    paint.color = 0xFFFFA62B.toInt()
                    paint.strokeWidth = size * 0.09f
                    // Twelve rays 30° apart, each running from 0.30 to 0.62 × size away from the
                    // centre.
                    repeat(12) { index ->
                        val angle = Math.toRadians((index * 30).toDouble())
                        canvas.drawLine(x + cos(angle).toFloat() * size * 0.30f, y + sin(angle).toFloat() * size * 0.30f, x + cos(angle).toFloat() * size * 0.62f, y + sin(angle).toFloat() * size * 0.62f, paint)
                    }
                }
                10 -> {
                    val colors = intArrayOf(0xFFF06B83.toInt(), 0xFF4AADE8.toInt(), 0xFFF6C948.toInt(), 0xFF6BCB9C.toInt())
                    // Each piece's rotation adds to the previous ones until the final restore.
                    repeat(8) { index ->
                        paint.color = colors[index % colors.size]
                        // Rotates about the same grid point that the rectangle is then drawn at:
                        // four columns 0.28 × size apart and two rows 0.42 × size apart around the
                        // centre.
                        canvas.rotate(index * 9f, x + (index % 4 - 1.5f) * size * 0.28f, y + (index / 4 - 0.5f) * size * 0.42f)
                        val px = x + (index % 4 - 1.5f) * size * 0.28f
                        val py = y + (index / 4 - 0.5f) * size * 0.42f
                        canvas.drawRect(px - size * 0.08f, py - size * 0.18f, px + size * 0.08f, py + size * 0.18f, paint)
                    }
                }
                11 -> drawHeart(canvas, x, y, size, paint)
                12, 13 -> {
                    paint.color = 0xFF3B332B.toInt()
                    paint.textAlign = Paint.Align.CENTER
                    paint.typeface = Typeface.DEFAULT_BOLD
                    paint.textSize = size
                    // Shifts the baseline by half of (ascent + descent) so the glyph is centred
                    // vertically on y.
                    canvas.drawText(if (decor.decorId == 12) "?" else "!", x, y - (paint.ascent() + paint.descent()) / 2f, paint)
                }
                14 -> {
                    paint.color = 0xEEFFFFFF.toInt()
                    canvas.drawOval(RectF(x - size * 0.55f, y - size * 0.30f, x + size * 0.55f, y + size * 0.32f), paint)
                    canvas.drawCircle(x - size * 0.4f, y - size * 0.28f, size * 0.28f, paint)
                    canvas.drawCircle(x, y - size * 0.38f, size * 0.35f, paint)
                    canvas.drawCircle(x + size * 0.38f, y - size * 0.22f, size * 0.26f, paint)
                }
                15 -> drawBulb(canvas, x, y, size, paint)
            }
            paint.style = Paint.Style.FILL
            // Restore undoes the decoration's rotation, together with any rotations piled up
            // inside a case.
            canvas.restore()
        }

        /**
         * Builds ten points 36° apart starting straight up, alternating between radius 0.50 × size
         * and 0.22 × size, which gives five points spanning `size` across.
         */
        private fun drawStar(canvas: Canvas, x: Float, y: Float, size: Float, color: Int, paint: Paint) {
            val path = Path()
            repeat(10) { index ->
                val radius = if (index % 2 == 0) size * 0.50f else size * 0.22f
                val angle = Math.toRadians((-90 + index * 36).toDouble())
                val px = x + cos(angle).toFloat() * radius
                val py = y + sin(angle).toFloat() * radius
                if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            paint.color = color
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)
        }

        /**
         * Starts at the tip 0.55 × size above centre and closes with two mirrored curves meeting
         * at the round bottom 0.48 × size below.
         */
        private fun drawDrop(canvas: Canvas, x: Float, y: Float, size: Float, color: Int, paint: Paint) {
            val path = Path()
            path.moveTo(x, y - size * 0.55f)
            path.cubicTo(x + size * 0.50f, y - size * 0.10f, x + size * 0.38f, y + size * 0.48f, x, y + size * 0.48f)
            path.cubicTo(x - size * 0.38f, y + size * 0.48f, x - size * 0.50f, y - size * 0.10f, x, y - size * 0.55f)
            path.close()
            paint.color = color
            canvas.drawPath(path, paint)
        }

        /**
         * Starts at the bottom tip 0.48 × size below centre. Three curves go up the left lobe,
         * across the dip at 0.30 × size above centre, and back down the right side.
         */
        private fun drawHeart(canvas: Canvas, x: Float, y: Float, size: Float, paint: Paint) {
            val path = Path()
            path.moveTo(x, y + size * 0.48f)
            path.cubicTo(x - size * 0.65f, y + size * 0.05f, x - size * 0.50f, y - size * 0.45f, x - size * 0.20f, y - size * 0.35f)
            path.cubicTo(x, y - size * 0.30f, x, y - size * 0.30f, x + size * 0.20f, y - size * 0.35f)
            path.cubicTo(x + size * 0.50f, y - size * 0.45f, x + size * 0.65f, y + size * 0.05f, x, y + size * 0.48f)
            paint.color = 0xFFF06B83.toInt()
            canvas.drawPath(path, paint)
        }

        /**
         * Draws a circle slightly above centre and a rounded base below it.
         */
        private fun drawBulb(canvas: Canvas, x: Float, y: Float, size: Float, paint: Paint) {
            paint.color = 0xFFFFD65A.toInt()
            canvas.drawCircle(x, y - size * 0.12f, size * 0.34f, paint)
            paint.color = 0xFF6A5548.toInt()
            canvas.drawRoundRect(RectF(x - size * 0.17f, y + size * 0.18f, x + size * 0.17f, y + size * 0.48f), size * 0.06f, size * 0.06f, paint)
        }

        /**
         * Frame 0 means no frame. Otherwise a rounded outline is inset by 3.5% of the shorter side
         * and stroked at 1.8%: a 1080 px shorter side gives a 37.8 px margin and a 19.44 px
         * stroke. Ids above 6 draw white, and 2, 3, 5 and 7 add the extras below.
         */
        private fun drawFrame(canvas: Canvas, frameId: Int, paint: Paint) {
            if (frameId == 0) return
            val size = minOf(canvas.width, canvas.height).toFloat()
            val margin = size * 0.035f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = size * 0.018f
            paint.color = when (frameId) {
                1 -> 0xFFFFF1C9.toInt()
                2 -> 0xFFF6C948.toInt()
                3 -> 0xFF74C69D.toInt()
                4 -> 0xFF7CB8E8.toInt()
                5 -> 0xFFFFD65A.toInt()
                6 -> 0xFF3B332B.toInt()
                else -> Color.WHITE
            }
            val rect = RectF(margin, margin, canvas.width - margin, canvas.height - margin)
            // Dash and gap lengths scale with the canvas, so the dashed frame looks the same at
            // preview and export sizes.
            if (frameId == 3) paint.pathEffect = DashPathEffect(floatArrayOf(size * 0.02f, size * 0.025f), 0f)
            canvas.drawRoundRect(rect, size * 0.06f, size * 0.06f, paint)
            if (frameId == 2) {
                // A second outline at 1.9 × the margin gives frame 2 a double border in the same
                // colour.
                val inner = RectF(margin * 1.9f, margin * 1.9f, canvas.width - margin * 1.9f, canvas.height - margin * 1.9f)
                canvas.drawRoundRect(inner, size * 0.04f, size * 0.04f, paint)
            }
            if (frameId == 5) {
                paint.pathEffect = null
                listOf(
                    margin to margin,
                    canvas.width - margin to margin,
                    margin to canvas.height - margin,
                    canvas.width - margin to canvas.height - margin
                ).forEach { drawStar(canvas, it.first, it.second, size * 0.09f, paint.color, paint) }
            }
            if (frameId == 7) {
                paint.pathEffect = null
                paint.style = Paint.Style.FILL
                // Fills a translucent band from 14% to 28% of the height, with a rounded right end
                // and a small point reaching down to 36% near the middle.
                val badge = Path()
                badge.moveTo(margin * 2f, canvas.height * 0.14f)
                badge.lineTo(canvas.width * 0.78f, canvas.height * 0.14f)
                badge.quadTo(canvas.width - margin * 2f, canvas.height * 0.14f, canvas.width - margin * 2f, canvas.height * 0.28f)
                badge.lineTo(canvas.width * 0.64f, canvas.height * 0.28f)
                badge.lineTo(canvas.width * 0.55f, canvas.height * 0.36f)
                badge.lineTo(canvas.width * 0.57f, canvas.height * 0.28f)
                badge.lineTo(margin * 2f, canvas.height * 0.28f)
                badge.close()
                paint.color = 0xBBFFFFFF.toInt()
                canvas.drawPath(badge, paint)
            }
            // Leaves the paint filled with no dash so later users of the paint are unaffected.
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
        }

        /**
         * Draws three dashed horizontal lines at 17%, 60% and 92% of the height, each labelled in
         * small text 8 px above it and 14 px from the left edge.
         */
        private fun drawWallpaperGuides(canvas: Canvas, paint: Paint) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
            paint.color = 0x887B4B94.toInt()
            val lockTop = canvas.height * 0.17f
            val iconTop = canvas.height * 0.60f
            val quickBar = canvas.height * 0.92f
            canvas.drawLine(0f, lockTop, canvas.width.toFloat(), lockTop, paint)
            canvas.drawLine(0f, iconTop, canvas.width.toFloat(), iconTop, paint)
            canvas.drawLine(0f, quickBar, canvas.width.toFloat(), quickBar, paint)
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
            paint.textSize = minOf(canvas.width, canvas.height) * 0.025f
            paint.color = 0xAA3B332B.toInt()
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText("时间安全区", 14f, lockTop - 8f, paint)
            canvas.drawText("图标安全区", 14f, iconTop - 8f, paint)
            canvas.drawText("手势安全区", 14f, quickBar - 8f, paint)
        }

        /**
         * Trims the content and caps it at 40 characters. Text with a line break keeps its first
         * two lines; otherwise text up to 10 characters stays on one line. Longer text is split in
         * half, with the first half taking the extra character: 15 characters become 8 + 7.
         */
        private fun textLines(content: String): List<String> {
            val normalized = content.trim().take(40)
            // The line-break check runs after the 40-character cap, so a break beyond that point
            // is ignored.
            if ('\n' in normalized) return normalized.lines().take(2)
            if (normalized.length <= 10) return listOf(normalized)
            val splitIndex = (normalized.length + 1) / 2
            return listOf(normalized.substring(0, splitIndex), normalized.substring(splitIndex)).take(2)
        }
    }
}
