/*
 * Stand-in for the Expo modules runtime, which can't be had here. It holds only what the two
 * modules call (Module, its appContext and sendEvent, and the ModuleDefinition DSL) and, as
 * ModuleHost, the part an app's runtime plays: it registers modules, runs their lifecycle hooks,
 * calls their functions by name and hands each sent event to one listener. No JavaScript is run.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?)

abstract class Module {
    internal lateinit var host: ModuleHost
    val appContext get() = host.appContext
    internal val built by lazy { definition() }

    abstract fun definition(): ModuleDefinition

    fun sendEvent(name: String, body: Map<String, Any?>) {
        if (name in built.events) host.onEvent(built.name, name, body)
    }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    internal var name = ""
    internal val events = mutableSetOf<String>()
    internal val functions = mutableMapOf<String, () -> Any?>()
    internal var onCreate: () -> Unit = {}
    internal var onDestroy: () -> Unit = {}
    internal var onForeground: () -> Unit = {}
    internal var onBackground: () -> Unit = {}

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = body
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        onForeground = body
    }

    fun OnActivityEntersBackground(body: () -> Unit) {
        onBackground = body
    }
}

/** The host's side: what an app's runtime does with its modules. */
class ModuleHost(
    val appContext: AppContext,
    internal val onEvent: (module: String, event: String, body: Map<String, Any?>) -> Unit,
) {
    private val modules = linkedMapOf<String, ModuleDefinition>()

    fun register(module: Module): String {
        module.host = this
        val definition = module.built
        modules[definition.name] = definition
        definition.onCreate()
        return definition.name
    }

    fun call(module: String, function: String): Any? =
        modules.getValue(module).functions.getValue(function)()

    fun enterForeground() = modules.values.forEach { it.onForeground() }

    fun enterBackground() = modules.values.forEach { it.onBackground() }

    fun destroy() {
        modules.values.forEach { it.onDestroy() }
        modules.clear()
    }
}
