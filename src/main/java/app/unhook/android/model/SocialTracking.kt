package app.unhook.android.model

/**
 * One process-wide singleton. Every package here draws from a single shared time limit and step
 * count, not one per app. getCategory checks this category first, so a package listed here and in
 * another category is counted here. Names must match exactly, including case, because lookup uses
 * equality, not prefixes. A package listed twice adds a second entry to the sum in
 * getUsageDuration.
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
