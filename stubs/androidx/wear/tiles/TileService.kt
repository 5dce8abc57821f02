/*
 * Stand-in for androidx.wear.tiles, which is not served here; its host is the watch's tile
 * renderer. Only the members that AheadGlucoseTileService calls, under the real API's names: the
 * service is asked for a tile by a direct call to onTileRequest, and the answer is a plain tree of
 * texts in columns. No renderer draws it and no tile host is asked for updates.
 */
package androidx.wear.tiles

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.common.util.concurrent.ListenableFuture

abstract class TileService : Service() {

    protected abstract fun onTileRequest(
        requestParams: RequestBuilders.TileRequest
    ): ListenableFuture<TileBuilders.Tile>

    protected abstract fun onTileResourcesRequest(
        requestParams: RequestBuilders.ResourcesRequest
    ): ListenableFuture<ResourceBuilders.Resources>

    override fun onBind(intent: Intent?): IBinder? = null

    /** Asks the tile host to request a fresh tile; there is no host here, so nothing is asked. */
    class TileUpdateRequester internal constructor() {
        fun requestUpdate(tileService: Class<out TileService>) = Unit
    }

    companion object {
        @JvmStatic
        fun getUpdater(context: Context): TileUpdateRequester = TileUpdateRequester()
    }
}

object RequestBuilders {
    class TileRequest private constructor() {
        class Builder {
            fun build() = TileRequest()
        }
    }

    class ResourcesRequest private constructor() {
        class Builder {
            fun build() = ResourcesRequest()
        }
    }
}

object ResourceBuilders {
    class Resources private constructor(val version: String) {
        class Builder {
            private var version = ""
            fun setVersion(version: String) = apply { this.version = version }
            fun build() = Resources(version)
        }
    }
}

object TileBuilders {
    class Tile private constructor(
        val resourcesVersion: String,
        val tileTimeline: TimelineBuilders.Timeline?,
    ) {
        class Builder {
            private var resourcesVersion = ""
            private var timeline: TimelineBuilders.Timeline? = null
            fun setResourcesVersion(version: String) = apply { resourcesVersion = version }
            fun setTileTimeline(timeline: TimelineBuilders.Timeline) = apply { this.timeline = timeline }
            fun build() = Tile(resourcesVersion, timeline)
        }
    }
}

object TimelineBuilders {
    class Timeline private constructor(val layout: LayoutElementBuilders.LayoutElement) {
        companion object {
            @JvmStatic
            fun fromLayoutElement(layoutElement: LayoutElementBuilders.LayoutElement) = Timeline(layoutElement)
        }
    }
}

object ColorBuilders {
    class ColorProp internal constructor(val argb: Int)

    @JvmStatic
    fun argb(colorArgb: Int) = ColorProp(colorArgb)
}

object LayoutElementBuilders {
    interface LayoutElement

    class FontStyle private constructor(val color: ColorBuilders.ColorProp?) {
        class Builder {
            private var color: ColorBuilders.ColorProp? = null
            fun setColor(color: ColorBuilders.ColorProp) = apply { this.color = color }
            fun build() = FontStyle(color)
        }
    }

    class Text private constructor(val text: String, val fontStyle: FontStyle?) : LayoutElement {
        class Builder {
            private var text = ""
            private var fontStyle: FontStyle? = null
            fun setText(text: String) = apply { this.text = text }
            fun setFontStyle(fontStyle: FontStyle) = apply { this.fontStyle = fontStyle }
            fun build() = Text(text, fontStyle)
        }
    }

    class Column private constructor(val contents: List<LayoutElement>) : LayoutElement {
        class Builder {
            private val contents = mutableListOf<LayoutElement>()
            fun addContent(content: LayoutElement) = apply { contents += content }
            fun build() = Column(contents.toList())
        }
    }
}
