package app.unhook.android.model

/**
 * One process-wide singleton. All packages here pool their usage into one time limit and one step
 * count, so switching between listed apps does not restart the allowance. getCategory checks this
 * category after social and before games, which decides where a name listed in several categories
 * is counted. Lookup uses exact equality, so each entry must match the package name character for
 * character.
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
