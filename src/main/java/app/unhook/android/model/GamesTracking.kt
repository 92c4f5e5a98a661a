package app.unhook.android.model

/**
 * One process-wide singleton whose mutable list and counters persist until reset. Every package
 * here shares one time limit and one step count, so usage of any listed game draws down the same
 * budget. Matching is by exact package-name equality. getCategory checks this category last, so a
 * name also listed under social or video is counted there instead.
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
