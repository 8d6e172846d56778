package ai.elbedor.shared.routersetup

/** Хост для проверки и интерфейс, через который к нему идти. */
public data class ProbeTarget(val host: String, val via: LanInterface)
