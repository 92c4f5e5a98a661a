/*
 * Groups tracked package names into three fixed categories and keeps, for each one, a usage
 * budget, an overlay start time and a step counter. getCategory finds the first category holding a
 * package, and callers then read or update that category's shared state and its AppTrackingInfo
 * entries. The time left is the category limit minus the summed usage of all its apps, floored at
 * zero. reset starts a follow-up round with a shorter limit and clears the rest, while
 * resetTimeLimit only restores the initial limit.
 */
package app.unhook.android.model

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES

/**
 * Target that remainingSteps counts down from; nothing else in this file reads it.
 */
private const val STEPS_TO_UNLOCK = 50

/**
 * 30 minutes, or 1,800,000 ms: the limit each category starts with and returns to through
 * resetTimeLimit.
 */
internal val INITIAL_TIME_LIMIT = MINUTES.toMillis(30)
/**
 * 10 minutes, or 600,000 ms: the shorter limit that reset sets for the next round.
 */
internal val FOLLOW_UP_TIME_LIMIT = MINUTES.toMillis(10)

/**
 * Lazy, since each category's constructor reads the limits above: a category touched before this
 * list would otherwise find itself null in it.
 */
val categories: List<CategoryTracking> by lazy { listOf(SocialTracking, VideoTracking, GamesTracking) }

/**
 * Searches in list order (Social, Video, then Games), so a package listed twice maps to the
 * earlier category, and a null or unknown name gives null. Matching uses equals, so a CharSequence
 * that is not a String never matches these String names.
 */
fun getCategory(packageName: CharSequence?): CategoryTracking? =
        categories.firstOrNull { it.contains(packageName) }

/**
 * Each subclass is a single object, so its state is one process-wide instance shared by every
 * caller; timeLimitMillis changes only through reset and resetTimeLimit.
 */
sealed class CategoryTracking constructor(val apps: ArrayList<AppTrackingInfo>,
                                          private var timeLimitMillis: Long = INITIAL_TIME_LIMIT) {
    @Volatile
    var stepCount: Int = 0
    /**
     * Not clamped: 20 steps leave 30, and 60 steps give -10.
     */
    val remainingSteps: Int get() = STEPS_TO_UNLOCK - stepCount

    /**
     * Truncates to whole seconds and floors at zero: with the 1,800,000 ms limit and 1,500,000 ms
     * used, 300,000 ms give 300, while 1,900,000 ms used gives 0.
     */
    val usageTimeLeftSecs: Long
        get() = Math.max(MILLISECONDS.toSeconds(timeLimitMillis - getUsageDuration()), 0L)

    /**
     * Long.MAX_VALUE means no overlay yet; startOverlayTracking stores epoch milliseconds, a
     * different clock from the elapsedRealtime values in AppTrackingInfo.
     */
    @Volatile
    var overlayStartTime: Long = Long.MAX_VALUE

    @Volatile
    var showWalkButton: Boolean = true

    /**
     * Restores the 30-minute limit without touching steps, overlay or app usage.
     */
    fun resetTimeLimit() {
        timeLimitMillis = INITIAL_TIME_LIMIT
    }

    /**
     * Begins a follow-up round: the limit drops to 10 minutes rather than back to 30, and every
     * app's usage is zeroed with its start set to now, so usageTimeLeftSecs reads 600 right after.
     */
    fun reset() {
        timeLimitMillis = FOLLOW_UP_TIME_LIMIT
        overlayStartTime = Long.MAX_VALUE
        stepCount = 0
        showWalkButton = true
        for (appTrackingInfo in apps) appTrackingInfo.reset()
    }

    fun startOverlayTracking() {
        // A second call overwrites the earlier start time instead of keeping the first one.
        overlayStartTime = System.currentTimeMillis()
    }

    val hasOverlayStarted: Boolean
        get() = overlayStartTime != Long.MAX_VALUE

    fun contains(packageName: CharSequence?): Boolean =
            apps.any { it.packageName == packageName }

    /**
     * Returns the first entry whose name equals the argument, or null when none does.
     */
    operator fun get(packageName: CharSequence): AppTrackingInfo? =
            apps.firstOrNull { it.packageName == packageName }

    /**
     * Sums usageDuration over every app in the category; an empty list gives 0.
     */
    fun getUsageDuration(): Long =
            apps.fold(0L, { acc, next -> acc + next.usageDuration })

    /**
     * Shows usage in truncated seconds and overlayStartTime as a time of day.
     */
    override fun toString(): String =
            "usageDuration=${formatDuration(getUsageDuration())} secs,  overlayStartTime=${formatTimestamp(overlayStartTime)}, stepCount=$stepCount)"
}

/**
 * Private to this file, so it does not clash with the helper of the same name in
 * AppTrackingInfo.kt; it truncates, so 59,999 ms gives 59.
 */
private fun formatDuration(durationMillis: Long): Long = MILLISECONDS.toSeconds(durationMillis)

/**
 * Reads the value as epoch milliseconds and shows only the time of day, in the default locale and
 * time zone.
 */
private fun formatTimestamp(timestamp: Long): String =
        DateFormat.getTimeInstance().format(Date(timestamp))

/**
 * Each entry starts with zero usage and a start time taken when this object is first initialised.
 */
object SocialTracking : CategoryTracking(arrayListOf(
        AppTrackingInfo("com.facebook.katana"),
        AppTrackingInfo("com.instagram.android"),
        AppTrackingInfo("com.snapchat.android"),
        AppTrackingInfo("com.laurencedawson.reddit_sync.pro"),
        AppTrackingInfo("com.laurencedawson.reddit_sync"),
        AppTrackingInfo("com.twitter.android"),
        AppTrackingInfo("com.klinker.android.twitter_l"),
        AppTrackingInfo("colossill.xscoder.pikky"),
        AppTrackingInfo("com.lumiyaviewer.lumiya"),
        AppTrackingInfo("it.mvilla.android.fenix2"),
        AppTrackingInfo("one.phobos.omnichan.pro"),
        AppTrackingInfo("com.emogoth.android.phone.mimi.donate"),
        AppTrackingInfo("com.marvel.stickers.heromix1_goo"),
        AppTrackingInfo("com.icorpsonline.iCorps"),
        AppTrackingInfo("com.detroiji"),
        AppTrackingInfo("com.badoo.mobile.premium"),
        AppTrackingInfo("com.siddiquicompany.watchfeedfb"),
        AppTrackingInfo("com.disney.stickers.mickey_goo"),
        AppTrackingInfo("com.siddiquicompany.watchbook"),
        AppTrackingInfo("com.metv.svenmoji"),
        AppTrackingInfo("de.bassapps.WatchChat"),
        AppTrackingInfo("com.appbubbly.gboard.mermaidsea"),
        AppTrackingInfo("com.emojiworld.holyemojis"),
        AppTrackingInfo("com.familygtg.app"),
        AppTrackingInfo("com.isoft.voicemailsaver"),
        AppTrackingInfo("com.quoord.tapatalkHD"),
        AppTrackingInfo("com.zhiliaoapp.musically"),
        AppTrackingInfo("com.enflick.android.TextNow"),
        AppTrackingInfo("com.cmcm.live"),
        AppTrackingInfo("com.pinterest"),
        AppTrackingInfo("messenger.chat.social.messenger"),
        AppTrackingInfo("com.facebook.lite"),
        AppTrackingInfo("com.pof.android"),
        AppTrackingInfo("messenger.social.chat.apps"),
        AppTrackingInfo("com.linkedin.android"),
        AppTrackingInfo("sg.bigo.live"),
        AppTrackingInfo("com.tumblr"),
        AppTrackingInfo("cool.monkey.android"),
        AppTrackingInfo("com.myyearbook.m"),
        AppTrackingInfo("com.badoo.mobile"),
        AppTrackingInfo("com.imvu.mobilecordova"),
        AppTrackingInfo("com.pinger.textfree"),
        AppTrackingInfo("com.onechat.social.messager")
))

/**
 * Built the same way as the other categories, with its own independent state.
 */
object VideoTracking : CategoryTracking(arrayListOf(
        AppTrackingInfo("com.google.android.youtube"),
        AppTrackingInfo("com.netflix.mediaclient"),
        AppTrackingInfo("com.google.android.videos"),
        AppTrackingInfo("com.hulu.plus"),
        AppTrackingInfo("com.tubitv"),
        AppTrackingInfo("com.HBO"),
        AppTrackingInfo("com.google.android.apps.youtube.unplugged"),
        AppTrackingInfo("com.amazon.avod.thirdpartyclient"),
        AppTrackingInfo("tv.pluto.android"),
        AppTrackingInfo("com.bydeluxe.d3.android.program.starz"),
        AppTrackingInfo("tv.twitch.android.app"),
        AppTrackingInfo("com.roku.remote"),
        AppTrackingInfo("fgteev.family.videos.app"),
        AppTrackingInfo("com.emoticon.screen.home.launcher"),
        AppTrackingInfo("com.google.android.apps.youtube.kids"),
        AppTrackingInfo("com.disney.datg.videoplatforms.android.watchdc"),
        AppTrackingInfo("com.directv.dvrscheduler"),
        AppTrackingInfo("com.nbcuni.nbc"),
        AppTrackingInfo("com.xfinity.cloudtvr"),
        AppTrackingInfo("com.showtime.standalone"),
        AppTrackingInfo("com.sling"),
        AppTrackingInfo("com.cbs.app"),
        AppTrackingInfo("com.TWCableTV"),
        AppTrackingInfo("com.disney.datg.videoplatforms.android.abc"),
        AppTrackingInfo("com.nickonline.android.nickapp"),
        AppTrackingInfo("com.hbo.hbonow"),
        AppTrackingInfo("com.gotv.crackle.handset"),
        AppTrackingInfo("com.moviesanywhere.goo"),
        AppTrackingInfo("com.att.tv"),
        AppTrackingInfo("com.ellation.vrv"),
        AppTrackingInfo("air.com.vudu.air.DownloaderTablet"),
        AppTrackingInfo("com.fox.now"),
        AppTrackingInfo("com.redbox.android.activity"),
        AppTrackingInfo("com.nick.android.nickjr"),
        AppTrackingInfo("com.boomerang.boomerangapp"),
        AppTrackingInfo("com.amc"),
        AppTrackingInfo("com.verizon.fios.tv"),
        AppTrackingInfo("com.fxnetworks.fxnow"),
        AppTrackingInfo("com.sm.SlingGuide.Dish"),
        AppTrackingInfo("com.vimeo.android.videoapp"),
        AppTrackingInfo("com.ss.android.article.topbuzzvideo.en"),
        AppTrackingInfo("com.showtime.showtimeanytime"),
        AppTrackingInfo("com.aetn.lifetime.watch")
))

/**
 * The order of this list matters only to get, which returns the first match.
 */
object GamesTracking : CategoryTracking(arrayListOf(
        AppTrackingInfo("com.game5mobile.lineandwater"),
        AppTrackingInfo("com.fortune.sim.game.cash"),
        AppTrackingInfo("com.kwalee.gofish1"),
        AppTrackingInfo("com.brokenreality.planemerger.android"),
        AppTrackingInfo("io.voodoo.holeio"),
        AppTrackingInfo("com.word.puzzle.game.connect"),
        AppTrackingInfo("com.h8games.helixjump"),
        AppTrackingInfo("com.riseup.game"),
        AppTrackingInfo("com.playgendary.tom"),
        AppTrackingInfo("com.titan.cd.gb"),
        AppTrackingInfo("com.imangi.templerun2"),
        AppTrackingInfo("com.roblox.client"),
        AppTrackingInfo("com.dvloper.granny"),
        AppTrackingInfo("com.ubisoft.hungrydragon"),
        AppTrackingInfo("com.playgendary.kickthebuddy"),
        AppTrackingInfo("com.luckyday.app"),
        AppTrackingInfo("net.peakgames.toonblast"),
        AppTrackingInfo("com.tencent.ig"),
        AppTrackingInfo("com.honikougames.royale.io"),
        AppTrackingInfo("com.cmplay.bricksnballs"),
        AppTrackingInfo("com.mojang.minecraftpe"),
        AppTrackingInfo("com.ninjakiwi.bloonstd6"),
        AppTrackingInfo("com.robtopx.geometryjump"),
        AppTrackingInfo("com.rockstargames.gtasa"),
        AppTrackingInfo("com.codebrewgames.pocketcitygame"),
        AppTrackingInfo("com.wb.goog.scribbleremix"),
        AppTrackingInfo("com.marmalade.golmobile"),
        AppTrackingInfo("com.and.games505.TerrariaPaid"),
        AppTrackingInfo("com.ninjakiwi.supermonkey"),
        AppTrackingInfo("com.ninjakiwi.bloonstd5"),
        AppTrackingInfo("com.scottgames.fivenightsatfreddys"),
        AppTrackingInfo("com.marmalade.cluedogame"),
        AppTrackingInfo("com.FireproofStudios.TheRoom"),
        AppTrackingInfo("com.rockstargames.gtavc"),
        AppTrackingInfo("com.atari.mobile.rctc"),
        AppTrackingInfo("com.pockettrend.neomonsters"),
        AppTrackingInfo("com.FireproofStudios.TheRoom4"),
        AppTrackingInfo("co.yakand.agentaapuzzleindisguise"),
        AppTrackingInfo("com.giantssoftware.fs18.google"),
        AppTrackingInfo("com.t2ksports.nba2k18and")
))
