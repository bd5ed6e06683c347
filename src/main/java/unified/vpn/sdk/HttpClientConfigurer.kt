package unified.vpn.sdk

import okhttp3.OkHttpClient

interface HttpClientConfigurer {
    /**
     * Applies custom configuration to the Http client builder
     * before the client is built.
     */
    fun configure(builder: OkHttpClient.Builder)


    companion object{
        @JvmField
        val EMPTY = object : HttpClientConfigurer {
            override fun configure(builder: OkHttpClient.Builder) {

            }
        }
    }

}
