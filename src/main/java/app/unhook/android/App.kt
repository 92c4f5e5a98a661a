/*
 * Declares the application class as a BaseApp with nothing added of its own.
 */
package app.unhook.android

class App : BaseApp()
