/*
 * Provides a 2D drawing context, similar to the HTML canvas one, backed by a native GCanvas
 * context that is reached through the pointer in mNativePtr. Each drawing or state call converts
 * its Number arguments to Float, forwards them to a native method, and usually marks the context
 * dirty through setNeedRedraw. Marking the context dirty asks UniAnimationFrameProvider for one
 * render, and flush, draw or forceFlush later pushes the queued commands with nativeFlush. Style
 * values are validated or mapped to native integer codes before they are stored, and values that
 * are rejected leave both the stored field and the native state unchanged. destroy unregisters the
 * render trigger and frees the native context, and after that mNativePtr is 0.
 */
package io.dcloud.canvas

import com.taobao.gcanvas.GCanvasJNI
import io.dcloud.uniapp.runtime.CanvasGradient
import io.dcloud.uniapp.runtime.CanvasPattern
import io.dcloud.uniapp.runtime.CanvasRenderingContext2D
import io.dcloud.uniapp.runtime.ImageData
import io.dcloud.uniapp.runtime.UniAnimationFrameProvider
import io.dcloud.uniapp.runtime.UniCanvasElement
import io.dcloud.uniapp.runtime.UniImageElementImpl
import io.dcloud.uniapp.runtime.UniRenderTrigger
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uts.UTSArray
import java.lang.ref.WeakReference

/**
 * canvasId names this context to native code and is the key passed to bindTexture, so image
 * textures are made current for this canvas before they are used.
 */
class CanvasRenderingContext2DImpl(public val canvasId: String,component: CanvasComponent) : CanvasRenderingContext2D,
    UniRenderTrigger {

    /**
     * Native context handle from nativeContextNew, passed as the first argument of every native
     * call; destroy sets it to 0 so the context is freed only once.
     */
    private var mNativePtr: Long
    /**
     * Sentinel returned by the string-to-code mappings below for unknown keywords, so those
     * setters can skip the assignment.
     */
    private val INT_INVALID_VALUE: Int = -1
    /**
     * Held weakly so this context does not keep the component alive; getCanvas and isContextLost
     * read it.
     */
    private val mComponent: WeakReference<CanvasComponent>
    /**
     * The native context is created before the instance is registered as a render trigger, so the
     * provider never sees this object without a native handle.
     */
    init {
        mNativePtr = nativeContextNew(canvasId);
        mComponent = WeakReference(component)
        UniAnimationFrameProvider.getInstance().addRenderTrigger(this);
    }
    /**
     * Every native method below takes the context pointer first; all coordinates and sizes are
     * Float, and keyword values arrive as the integer codes chosen by the setters.
     */
    private external fun nativeContextNew(id: String): Long;
    private external fun nativeContextFree(nativePtr : Long)
    private external fun nativeSetLineWidth(nativePtr : Long,lineWidth :Float)
    private external fun nativeSetBaseLine(nativePtr : Long,baseLine :Int)
    private external fun nativeSetMiterLimit(nativePtr : Long,miterLimit :Float)
    private external fun nativeSetTextAlign(nativePtr : Long,textAlign :Int)
    private external fun nativeSetLineCap(nativePtr : Long,lineCap :Int)
    private external fun nativeSetLineJoin(nativePtr : Long,lineJoin :Int)
    private external fun nativeSetLineDashOffset(nativePtr : Long,lineDashOffset :Float)
    private external fun nativeSetGlobalAlpha(nativePtr : Long,globalAlpha :Float)
    private external fun nativeSetGlobalCompositeOperation(nativePtr : Long,globalCompositeOperation :Int)
    private external fun nativeSetFont(nativePtr : Long,font :String)

    private external fun nativeArc(nativePtr : Long,x :Float,y :Float,radius :Float,startAngle :Float,endAngle : Float, counterclockwise : Boolean);
    private external fun nativeArcTo(nativePtr : Long,x1 :Float,y1 :Float,x2 :Float,y2 :Float,radius : Float);
    private external fun nativeBeginPath(nativePtr : Long);
    private external fun nativeBezierCurveTo(nativePtr : Long,cp1x :Float,cp1y :Float,cp2x :Float,cp2y :Float,x :Float,y :Float);
    private external fun nativeClip(nativePtr : Long);
    private external fun nativeDrawImage(nativePtr : Long,path : Int, sx : Float, sy : Float, sWidth : Float, sHeight : Float, dx : Float, dy : Float, dWidth : Float, dHeight : Float);
    private external fun nativeFillRect(nativePtr : Long,x :Float,y :Float,w :Float,h :Float);
    private external fun nativeFillText(nativePtr : Long,text : String, x : Float, y : Float, maxWidth : Float);
    private external fun nativeGetImageData(nativePtr : Long,sx : Float, sy : Float, sWidth : Float, sHeight : Float) : ImageDataImpl;
    private external fun nativePutImageData(nativePtr : Long,imageData : ImageDataImpl, dx : Float, dy : Float, dirtyX : Float, dirtyY : Float, dirtyWidth : Float, dirtyHeight : Float) : Unit;
    private external fun nativeEllipse(nativePtr : Long,x : Float, y : Float, radiusX : Float, radiusY : Float, rotation : Float, startAngle : Float, endAngle : Float, counterclockwise : Boolean) : Unit;
    private external fun nativeMeasureText(nativePtr : Long,text: String):Float;
    private external fun nativeLineTo(nativePtr : Long,x :Float,y :Float)
    private external fun nativeMoveTo(nativePtr : Long,x :Float,y :Float)
    private external fun nativeQuadraticCurveTo(nativePtr : Long,cpx :Float,cpy :Float,x :Float,y :Float)
    private external fun nativeRect(nativePtr : Long,x :Float,y :Float,w :Float,h :Float)
    private external fun nativeRestore(nativePtr : Long)
    private external fun nativeRotate(nativePtr : Long,rotate :Float)
    private external fun nativeScale(nativePtr : Long,x :Float,y :Float)
    private external fun nativeSetLineDash(nativePtr : Long,lineDash: FloatArray)
    private external fun nativeSave(nativePtr : Long);
    private external fun nativeStroke(nativePtr : Long);
    private external fun nativeStrokePath(nativePtr : Long, nativePath : Long);
    private external fun nativeStrokeRect(nativePtr : Long, x : Float, y : Float, w : Float, h : Float);
    private external fun nativeStrokeText(nativePtr : Long,text : String, x : Float, y : Float, maxWidth : Float);
    private external fun nativeTransform(nativePtr : Long, scaleX : Float, skewY : Float, skewX : Float,
        scaleY : Float, translateX : Float, translateY : Float);
    private external fun nativeSetTransform(nativePtr : Long, scaleX : Float, skewY : Float, skewX : Float,
        scaleY : Float, translateX : Float, translateY : Float);

    private external fun nativeResetTransform(nativePtr : Long);
    private external fun nativeReset(nativePtr : Long);
    private external fun nativeTranslate(nativePtr : Long, translateX : Float, translateY : Float);
    private external fun nativeClosePath(nativePtr : Long);
    private external fun nativeSetFillStyle(nativePtr : Long,style : String);
    private external fun nativeSetStrokeStyle(nativePtr : Long,style : String);
    /**
     * isStroke defaults to false, so pattern and gradient calls target the fill style unless
     * strokeStyle passes true.
     */
    private external fun nativeSetStyleImagePattern(nativePtr : Long, textureId : Int, repetition : String,
        isStroke : Boolean = false);
    private external fun nativeSetStyleLinearGradient(nativePtr : Long,startX : Float, startY : Float, endX : Float,
        endY : Float, colorStopCount : Int, colors : Array<String>, poss : FloatArray,
        isStroke : Boolean = false);
    private external fun nativeSetStyleRadialGradient(nativePtr : Long,startX : Float, startY : Float,radius0 : Float, endX : Float,
        endY : Float,radius1 : Float, colorStopCount : Int, colors : Array<String>, poss : FloatArray,
        isStroke : Boolean = false);
    private external fun nativeFill(nativePtr : Long, fillrule : Int);
    private external fun nativeFillPath(nativePtr : Long, nativePath : Long, fillrule : Int);
    private external fun nativeClearRect(nativePtr : Long, x :Float,y :Float, w :Float,h :Float);
    /**
     * toScreen defaults to true; measureText passes false to process pending commands without
     * presenting them.
     */
    private external fun nativeFlush(nativePtr : Long,toScreen : Boolean = true);

    /**
     * Unregisters from the frame provider, drops the component reference so isContextLost becomes
     * true, and then frees the native context.
     */
    fun destroy() {
        UniAnimationFrameProvider.getInstance().removeRenderTrigger(this);
        mComponent.clear()
        // Guards against a double free when destroy runs explicitly and again from finalize.
        if (0L != mNativePtr) {
            nativeContextFree(mNativePtr);
            mNativePtr = 0;
        }
    }

    /**
     * Cleanup fallback for contexts that are collected without an explicit destroy; the pointer
     * guard in destroy makes a second call a no-op.
     */
    protected fun finalize() {
        destroy();
    }

    /**
     * True while drawing commands have been issued but not yet flushed; flush, forceFlush and draw
     * clear it.
     */
    private var needRedraw = false

    /**
     * Requests at most one render per dirty period. The first call after a flush sets the flag and
     * triggers a render, and later calls see the flag already set and do nothing.
     */
    private fun setNeedRedraw() {
        if (!needRedraw) {
            needRedraw = true
            UniAnimationFrameProvider.getInstance().triggerRender();
        }
    }

    /**
     * Flushes only when something is pending, so repeated frame callbacks with no new commands
     * skip native work.
     */
    fun flush() {
        if (needRedraw) {
            forceFlush()
        }
    }

    /**
     * Flushes unconditionally, even when nothing is marked dirty, and then clears the pending
     * flag.
     */
    fun forceFlush() {
        nativeFlush(mNativePtr)
        needRedraw = false
    }

    /**
     * Returns true when commands are still waiting for a flush, not when a flush has happened.
     */
    fun testIsFlush(): Boolean {
        return needRedraw
    }

    /**
     * Throws a NullPointerException when the component has been collected or destroy has cleared
     * the reference; check isContextLost first.
     */
    override fun getCanvas(): UniCanvasElement {
        return mComponent.get()?.belongNode()!!
    }

    /**
     * The setter registers a cached font file for the family with GCanvas before it sends the font
     * string, so native text drawing can find it.
     */
    override var font: String = "10px sans-serif"
        set(value) {
            field = value

            //将缓存中该字体族的字体路径注册给GCanvas
            val subStrs = value.split(" ")
            // The last space-separated token is taken as the family, so "bold 16px Roboto" gives
            // "Roboto".
            if (subStrs.isNotEmpty()) {
                val family = subStrs.last()
                // A family is registered only when TypeFaceUtil already has a path cached for it;
                // other families pass through to native unchanged.
                TypeFaceUtil.mFontPathCache[family]?.let {
                    GCanvasJNI.addFontFamily(arrayOf(family), arrayOf(it))
                }
            }
            // This runs after the family registration so the native font lookup sees the newly
            // added family.
            nativeSetFont(mNativePtr,font)
            setNeedRedraw()
        }
    /**
     * Accepts a colour string, an image pattern, or a linear or radial gradient; a value of any
     * other type is ignored, and the previous style stays in effect.
     */
    override var fillStyle: Any = "rgb(0,0,0)"
        set(value) {
            when(value){
                is String -> {
                    // This branch forwards the colour without calling setNeedRedraw, so a render
                    // is scheduled only by a later drawing call.
                    field = value
                    nativeSetFillStyle(mNativePtr,value)
                }
                is FillStyleImagePattern -> {
                    val ele = value.image;
                    // Patterns whose image is not a UniImageElementImpl are dropped without
                    // changing the stored style.
                    if(ele is UniImageElementImpl){
                        field = value
                        //保证纹理可用，设置纹理显示为当前
                        ele.bindTexture(canvasId);
                        // The texture must be bound for this canvasId before its id is read and
                        // passed on as the pattern source.
                        nativeSetStyleImagePattern(mNativePtr, ele.getTextureId(), value.repetition);
                        setNeedRedraw();
                    }
                }
                is LinearGradient -> {
                    field = value
                    // Stop colours and positions go over as parallel arrays with stopCount as
                    // their length.
                    nativeSetStyleLinearGradient(mNativePtr, value.startPos.x, value.startPos.y, value.endPos.x,
                        value.endPos.y, value.stopCount,value.stopColors, value.stopPoss);
                    setNeedRedraw();
                }
                is RadialGradient -> {
                    field = value
                    nativeSetStyleRadialGradient(mNativePtr, value.startPos.x, value.startPos.y,value.startPos.radius,
                        value.endPos.x, value.endPos.y,value.endPos.radius,
                        value.stopCount,value.stopColors, value.stopPoss);
                    setNeedRedraw();
                }
            }

        }

    /**
     * Mirrors fillStyle, with the same accepted types, but passes isStroke = true to the shared
     * pattern and gradient natives, and its string branch also schedules a render.
     */
    override var strokeStyle: Any = "rgb(0,0,0)"
        set(value) {
            when(value){
                is String -> {
                    field = value
                    nativeSetStrokeStyle(mNativePtr,value);
                    setNeedRedraw();
                }
                is FillStyleImagePattern -> {
                    val ele = value.image;
                    if(ele is UniImageElementImpl){
                        field = value
                        //保证纹理可用，设置纹理显示为当前
                        ele.bindTexture(canvasId);
                        nativeSetStyleImagePattern(mNativePtr, ele.getTextureId(), value.repetition,true);
                        setNeedRedraw();
                    }
                }
                is LinearGradient -> {
                    field = value
                    nativeSetStyleLinearGradient(mNativePtr, value.startPos.x, value.startPos.y, value.endPos.x,
                        value.endPos.y, value.stopCount,value.stopColors, value.stopPoss,true);
                    setNeedRedraw();
                }
                is RadialGradient -> {
                    field = value
                    nativeSetStyleRadialGradient(mNativePtr, value.startPos.x, value.startPos.y,value.startPos.radius,
                        value.endPos.x, value.endPos.y,value.endPos.radius,
                        value.stopCount,value.stopColors, value.stopPoss,true);
                    setNeedRedraw();
                }
            }

        }
    /**
     * The original Number is stored, while the native side receives its Float form.
     */
    override var globalAlpha: Number = 1.0f
        set(value) {
            //值监测
            val v = value.toFloat();
            // NaN, infinite and values outside 0 to 1 are dropped, leaving both the stored
            // value and the native alpha unchanged.
            if(v.isNaN() || v.isInfinite() || v < 0.0f || v > 1.0f) return;
            field = value
            nativeSetGlobalAlpha(mNativePtr,v);
            setNeedRedraw();
        }
    /**
     * Maps keywords to native codes: for example "lighter" gives 8 and "xor" gives 10, and the
     * empty string counts as "source-over" (0).
     */
    override var globalCompositeOperation: String = "source-over"
        set(value) {
            val v = when(value) {
                "source-over"-> 0
                "source-atop"-> 1
                "source-in"-> 2
                "source-out"-> 3
                "destination-over"-> 4
                "destination-atop"-> 5
                "destination-in"-> 6
                "destination-out"-> 7
                "lighter"-> 8
                "copy"-> 9
                "xor"-> 10
                ""->0
                else ->INT_INVALID_VALUE
            }
            // An unknown keyword leaves the stored value and the native mode untouched.
            if(v != INT_INVALID_VALUE){
                field = value
                nativeSetGlobalCompositeOperation(mNativePtr,v);
                setNeedRedraw();
            }
        }
    /**
     * Maps "butt", "round" and "square" to 0, 1 and 2; the empty string resets to butt.
     */
    override var lineCap: String = "butt"
        set(value) {
            val lineCap = when(value) {
                "butt"-> 0
                "round"-> 1
                "square"-> 2
                ""-> 0
                else ->INT_INVALID_VALUE
            }
            if(lineCap != INT_INVALID_VALUE){
                field = value
                nativeSetLineCap(mNativePtr,lineCap);
                setNeedRedraw();
            }
        }
    /**
     * Not range-checked: NaN or infinite offsets are stored and forwarded as they are.
     */
    override var lineDashOffset: Number = 0.0f
        set(value) {
            field = value
            nativeSetLineDashOffset(mNativePtr,value.toFloat());
            setNeedRedraw();
        }
    /**
     * The native codes are miter 0, bevel 1 and round 2, so round and bevel are not in declaration
     * order.
     */
    override var lineJoin: String = "miter"
        set(value) {
            val lineJoin = when(value) {
                "miter"-> 0
                "round"-> 2
                "bevel"-> 1
                ""-> 0
                else ->INT_INVALID_VALUE
            }

            if(lineJoin != INT_INVALID_VALUE){
                field = value;
                nativeSetLineJoin(mNativePtr,lineJoin);
                setNeedRedraw();
            }
        }
    /**
     * Rejects NaN, infinite, zero and negative widths; for example 0 or -3 are ignored, while 2.5
     * is stored and sent as 2.5f.
     */
    override var lineWidth: Number = 1
        set(value) {
            //值监测
            val fValue = value.toFloat();
            if(fValue.isNaN() || fValue.isInfinite() || fValue <= 0.0f) return;
            field = value
            nativeSetLineWidth(mNativePtr,fValue);
            setNeedRedraw();
        }
    /**
     * Native codes are start 0, end 1, left 2, center 3 and right 4, and the empty string means
     * start.
     */
    override var textAlign: String = "start"
        set(value) {
            val align = when(value) {
                "left"-> 2
                "right"-> 4
                "center"-> 3
                "start"-> 0
                "end"-> 1
                ""-> 0
                else ->INT_INVALID_VALUE
            }

            if(align != INT_INVALID_VALUE){
                field = value;
                nativeSetTextAlign(mNativePtr,align);
                setNeedRedraw();
            }
        }
    /**
     * Validated like lineWidth, but the converted Float is stored, so reading it back returns a
     * Float even when an Int was assigned.
     */
    override var miterLimit: Number = 10.0f
        set(value) {
            //值监测
            val fValue = value.toFloat();
            if(fValue.isNaN() || fValue.isInfinite() || fValue <= 0.0f) return;
            field = fValue
            nativeSetMiterLimit(mNativePtr,fValue);
            setNeedRedraw();
        }

    /**
     * An unmatched keyword leaves baseline at INT_INVALID_VALUE, so the assignment is skipped; the
     * empty string maps to alphabetic (0).
     */
    override var textBaseline: String = "alphabetic"
        set(value) {
            var baseline = INT_INVALID_VALUE;
            when(value) {
                "top"->baseline = 2
                "hanging"->baseline = 3
                "middle"->baseline = 1
                "alphabetic"->baseline = 0
                "ideographic"->baseline = 5
                "bottom"->baseline = 4
                ""->baseline = 0
            }

            if(baseline != INT_INVALID_VALUE ){
                field = value;
                nativeSetBaseLine(mNativePtr,baseline);
                setNeedRedraw();
            }
        }

    /**
     * Holds the array last passed to setLineDash, so getLineDash returns that same reference and
     * not a copy.
     */
    private var lineDashInner: UTSArray<Number> = UTSArray();

    public override fun getLineDash(): UTSArray<Number> {
        return lineDashInner
    }

    /**
     * Keeps the caller's array for getLineDash and sends native a Float copy; for example [5, 2.5]
     * becomes floatArrayOf(5f, 2.5f).
     */
    public override fun setLineDash(segments: UTSArray<Number>) {
        lineDashInner = segments;
        val segs = FloatArray(segments.size)
        // Each element is written at its own index, so the FloatArray has exactly segments.size
        // entries in the same order.
        segments.forEach{ seg, idx->
            segs[idx.toInt()] = seg.toFloat()
        }
        nativeSetLineDash(mNativePtr,segs)
        setNeedRedraw();
    }

    override public fun arc(x: Number, y: Number, radius: Number, startAngle: Number,endAngle: Number, anticlockwise: Boolean) {
        nativeArc(mNativePtr,x.toFloat(),y.toFloat(),radius.toFloat(),startAngle.toFloat(),endAngle.toFloat(),anticlockwise);
        setNeedRedraw();
    }
    public override fun arcTo(x1: Number, y1: Number, x2: Number, y2: Number, radius: Number) {
        nativeArcTo(mNativePtr,x1.toFloat(),y1.toFloat(),x2.toFloat(),y2.toFloat(),radius.toFloat());
        setNeedRedraw();
    }
    /**
     * Starting a new path draws nothing, so no render is requested here.
     */
    public override fun beginPath() {
        nativeBeginPath(mNativePtr);
    }
    public override fun bezierCurveTo(cp1x: Number, cp1y: Number, cp2x: Number, cp2y: Number, x: Number, y: Number) {
        nativeBezierCurveTo(mNativePtr,cp1x.toFloat(),cp1y.toFloat(),cp2x.toFloat(),cp2y.toFloat(),x.toFloat(),y.toFloat());
        setNeedRedraw();
    }

    public override fun clearRect(x: Number, y: Number, width: Number, height: Number) {
        nativeClearRect(mNativePtr,x.toFloat(),y.toFloat(),width.toFloat(),height.toFloat());
        setNeedRedraw();
    }

    public override fun clip() {
        nativeClip(mNativePtr);
        setNeedRedraw();
    }

    public override fun closePath() {
        nativeClosePath(mNativePtr);
        setNeedRedraw();
    }

    /**
     * Only builds a pattern object; nothing reaches native code until it is assigned to fillStyle
     * or strokeStyle.
     */
    public override fun createPattern(image: UniImageElementImpl, repetition: String): CanvasPattern {
        return FillStyleImagePattern(image,repetition);
    }

    /**
     * Like createPattern, the gradient lives only in Kotlin until it is assigned as a style.
     */
    public override fun createLinearGradient(x0: Number, y0: Number, x1: Number, y1: Number): CanvasGradient {
        return LinearGradient(x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat());
    }

    public override fun createRadialGradient(x0: Number, y0: Number, r0: Number, x1: Number, y1: Number, r1: Number): CanvasGradient {
        return RadialGradient(x0.toFloat(), y0.toFloat(), r0.toFloat(), x1.toFloat(), y1.toFloat(), r1.toFloat());
    }
    /**
     * Same effect as flush: native work happens only when commands are pending.
     */
    public override fun draw() {
        if(needRedraw) {
            nativeFlush(mNativePtr);
            needRedraw = false;
        }
    }

    /**
     * Arguments left at -1 select the shorter forms, which are handled by the three branches
     * below.
     */
    public override fun drawImage(imageResource: UniImageElementImpl, sx: Number, sy: Number, sWidth: Number, sHeight: Number, dx: Number, dy: Number, dWidth: Number, dHeight: Number) {
        // The image texture is bound to this canvas first so getTextureId below refers to a
        // texture usable here.
        imageResource.bindTexture(canvasId);
        //根据不同的赋值情况使用不同的方法调用
        if(sWidth == -1 && sHeight == -1 && dx == -1 && dy == -1 && dWidth == -1 && dHeight == -1){
            // Only sx and sy were given: they act as the destination, and the whole image is drawn
            // at its natural size, for example at (10, 20) with the image's own width and height.
            nativeDrawImage(mNativePtr,imageResource.getTextureId(),0f,
                0f,imageResource.getImageWidth().toFloat(),imageResource.getImageHeight().toFloat(),sx.toFloat(),sy.toFloat(),
                imageResource.getImageWidth().toFloat(),imageResource.getImageHeight().toFloat());
            setNeedRedraw();
        }else if(dx == -1 && dy == -1 && dWidth == -1 && dHeight == -1) {
            // Four values were given: the whole image is the source, drawn at (sx, sy) and scaled
            // to sWidth by sHeight.
            nativeDrawImage(mNativePtr,imageResource.getTextureId(),0f,
                0f,imageResource.getImageWidth().toFloat(),imageResource.getImageHeight().toFloat(),sx.toFloat(),sy.toFloat(),
                sWidth.toFloat(),sHeight.toFloat());
            setNeedRedraw();
        } else {
            // All nine values were given: the source rectangle and the destination rectangle are
            // passed as they are.
            nativeDrawImage(mNativePtr,imageResource.getTextureId(),sx.toFloat(),sy.toFloat(),
                sWidth.toFloat(),sHeight.toFloat(),dx.toFloat(),dy.toFloat(),dWidth.toFloat(),dHeight.toFloat());
            setNeedRedraw();
        }
    }

    public override fun ellipse(x: Number, y: Number, radiusX: Number, radiusY: Number, rotation: Number, startAngle: Number, endAngle: Number, counterclockwise: Boolean) {
        nativeEllipse(mNativePtr,x.toFloat(),y.toFloat(),radiusX.toFloat(),radiusY.toFloat(),rotation.toFloat(),startAngle.toFloat(),endAngle.toFloat(),counterclockwise)
        setNeedRedraw();
    }

    /**
     * Only "evenodd" selects code 1; "nonzero" and any other string fall back to the non-zero rule
     * (0).
     */
    override fun fill(fillRule: String) {
        if (fillRule == "evenodd") {
            nativeFill(mNativePtr, 1);
        } else {
            nativeFill(mNativePtr, 0);
        }
        setNeedRedraw();
    }

    /**
     * Fills the given path object's native path with the same rule mapping, leaving the context's
     * current path untouched.
     */
    override fun fill(path2D: Path2DImpl, fillRule: String) {
        if (fillRule == "evenodd") {
            nativeFillPath(mNativePtr, path2D.getNativePtr(), 1);
        } else {
            nativeFillPath(mNativePtr, path2D.getNativePtr(), 0);
        }
        setNeedRedraw();
    }

    public override fun fillRect(x: Number, y: Number, width: Number, height: Number) {
        nativeFillRect(mNativePtr,x.toFloat(),y.toFloat(),width.toFloat(),height.toFloat());
        setNeedRedraw();
    }

    /**
     * Empty text is skipped entirely and does not mark the context dirty.
     */
    public override fun fillText(text: String, x: Number, y: Number, maxWidth: Number) {
        if(text.length > 0) {
            nativeFillText(mNativePtr,text,x.toFloat(),y.toFloat(),maxWidth.toFloat());
            setNeedRedraw();
        }
    }

    public override fun getImageData(sx: Number, sy: Number, sw: Number, sh: Number): ImageData {
        //主动调用ImageData，先刷新然后获取
        draw();
        // draw runs first so pending commands are flushed and the pixels read back include
        // everything issued before this call.
        return nativeGetImageData(mNativePtr,sx.toFloat(),sy.toFloat(),sw.toFloat(),sh.toFloat());
    }

    /**
     * True once destroy has cleared the reference or the component has been garbage collected.
     */
    public override fun isContextLost(): Boolean {
        return (null == mComponent.get());
    }

    public override fun lineTo(x: Number, y: Number) {
        nativeLineTo(mNativePtr,x.toFloat(),y.toFloat());
        setNeedRedraw();
    }

    /**
     * Empty text returns width 0 without touching native code.
     */
    public override fun measureText(text: String): io.dcloud.uniapp.runtime.TextMetrics {
        var width = 0.0f;
        if(text.length > 0) {
            // Pending commands are processed off-screen so the measurement uses the current font;
            // needRedraw stays set, so the next real flush still presents them.
            nativeFlush(mNativePtr,false);
            width = nativeMeasureText(mNativePtr, text);
        }
        return TextMetrics(width);
    }

    public override fun moveTo(x: Number, y: Number) {
        nativeMoveTo(mNativePtr,x.toFloat(),y.toFloat());
        setNeedRedraw();
    }

    /**
     * Delegates with a dirty region that covers the whole image, from (0, 0) to its width and
     * height; images that are not an ImageDataImpl are ignored.
     */
    public override fun putImageData(imageData: ImageData, dx: Number, dy: Number) {
        //参数宽度高度为imageData的属性，dirty为0
        if(imageData is ImageDataImpl) {
            putImageData(imageData,dx,dy,0f,0f,imageData.width,imageData.height);
        }
    }

    public override fun putImageData(imageData: ImageData, dx: Number, dy: Number, dirtyX: Number, dirtyY: Number, dirtyWidth: Number, dirtyHeight: Number) {
        // Only ImageDataImpl can be passed to native code, so other ImageData types are silently
        // skipped.
        if(imageData is ImageDataImpl) {
            nativePutImageData(mNativePtr,imageData,dx.toFloat(),dy.toFloat(),dirtyX.toFloat(),dirtyY.toFloat(),
                dirtyWidth.toFloat(),dirtyHeight.toFloat())
            setNeedRedraw();
        }
    }

    public override fun quadraticCurveTo(cpx: Number, cpy: Number, x: Number, y: Number) {
        nativeQuadraticCurveTo(mNativePtr,cpx.toFloat(),cpy.toFloat(),x.toFloat(),y.toFloat());
        setNeedRedraw();
    }

    public override fun rect(x: Number, y: Number, width: Number, height: Number) {
        nativeRect(mNativePtr,x.toFloat(),y.toFloat(),width.toFloat(),height.toFloat());
        setNeedRedraw();
    }

    /**
     * Pops the native state stack; the Kotlin style fields such as fillStyle or lineWidth are not
     * rolled back with it.
     */
    public override fun restore() {
        nativeRestore(mNativePtr)
        setNeedRedraw();
    }

    public override fun rotate(rotate: Number) {
        nativeRotate(mNativePtr,rotate.toFloat());
        setNeedRedraw();
    }

    public override fun scale(x: Number, y: Number) {
        nativeScale(mNativePtr,x.toFloat(),y.toFloat())
        setNeedRedraw();
    }

    /**
     * Pushes native state only; the property values held in this class are not saved.
     */
    public override fun save() {
        nativeSave(mNativePtr)
        setNeedRedraw();
    }

    public override fun stroke() {
        nativeStroke(mNativePtr)
        setNeedRedraw();
    }

    public override fun stroke(path: Path2DImpl) {
        nativeStrokePath(mNativePtr, path.getNativePtr())
        setNeedRedraw();
    }

    public override fun strokeRect(x: Number, y: Number, width: Number, height: Number) {
        nativeStrokeRect(mNativePtr,x.toFloat(),y.toFloat(),width.toFloat(),height.toFloat());
        setNeedRedraw();
    }

    public override fun strokeText(text: String, x: Number, y: Number, maxWidth: Number) {
        if(text.length > 0) {
            nativeStrokeText(mNativePtr,text,x.toFloat(),y.toFloat(),maxWidth.toFloat())
            setNeedRedraw();
        }
    }

    /**
     * Argument order follows the canvas matrix order a, b, c, d, e, f, so skewY comes before
     * skewX.
     */
    public override fun transform(scaleX: Number, skewY: Number, skewX: Number, scaleY: Number, translateX: Number, translateY: Number) {
        nativeTransform(mNativePtr,scaleX.toFloat(),skewY.toFloat(),skewX.toFloat(),scaleY.toFloat(),translateX.toFloat(),translateY.toFloat());
        setNeedRedraw();
    }

    /**
     * Replaces the current matrix instead of multiplying onto it as transform does.
     */
    public override fun setTransform(scaleX: Number, skewY: Number, skewX: Number, scaleY: Number, translateX: Number, translateY: Number) {
        nativeSetTransform(mNativePtr,scaleX.toFloat(),skewY.toFloat(),skewX.toFloat(),scaleY.toFloat(),translateX.toFloat(),translateY.toFloat());
        setNeedRedraw();
    }

    /**
     * Resets the native context state; the style fields cached in this class keep their last
     * assigned values.
     */
    public override fun reset() {
        nativeReset(mNativePtr)
        setNeedRedraw();
    }

    /**
     * Clears only the transformation matrix, leaving paths and styles as they are.
     */
    public override fun resetTransform() {
        nativeResetTransform(mNativePtr)
        setNeedRedraw();
    }

    public override fun translate(translateX: Number, translateY: Number) {
        nativeTranslate(mNativePtr,translateX.toFloat(),translateY.toFloat());
        setNeedRedraw();
    }

}
