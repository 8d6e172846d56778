package ai.elbedor.shared.routersetup

/** Тип транспорта сетевого интерфейса. */
public enum class LanTransport { WIFI, ETHERNET, CELLULAR, OTHER }
