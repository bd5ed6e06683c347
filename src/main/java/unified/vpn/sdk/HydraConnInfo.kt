/*
 * A domain with its collected IPs; getIp gives the first added one, or an empty string when there
 * are none.
 */
package unified.vpn.sdk

data class HydraConnInfo(val domain:String = "") {
    val allIps = ArrayList<String>()

    fun addIp(ip:String):Boolean{
        return allIps.add(ip)
    }

    fun getIp():String{
        return if(allIps.isEmpty()) "" else allIps[0]
    }

    fun isEmpty():Boolean{
        return allIps.isEmpty()
    }


}
