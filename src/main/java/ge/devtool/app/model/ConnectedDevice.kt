package ge.devtool.app.model

data class ConnectedDevice(val id: String, val name: String, val platform: String, val isOnline: Boolean)
