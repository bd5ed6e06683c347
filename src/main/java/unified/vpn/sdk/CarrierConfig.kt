/*
 * Serves config sections. fetch tries to load fresh data for the requested section names and
 * params, logs any failure without rethrowing it, and then always reads the stored sections keyed
 * by the params hash. So callers still get whatever data was stored before when loading fails.
 * reset clears both the config token and the stored section data.
 */
package unified.vpn.sdk

internal class CarrierConfig(
    private val logger: Logger,
    private val configTokenUseCase: ConfigTokenUseCase,
    private val configFetcherUseCase: ConfigFetcherUseCase,
    private val storedSectionsReaderUseCase: StoredSectionsReaderUseCase,
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase
) : Config {
    override suspend fun fetch(
        sections: List<SectionDescriptor>,
        params: Map<String, String>
    ): SectionList {
        val sectionsNames = sections.map { it.sectionName }
        val requestData = RequestData(params, sectionsNames)
        try {
            configFetcherUseCase.load(requestData)
            logger.info("Hermes config updated, check dump")
        } catch (e: Throwable) {
            logger.error(e)
        }
        return storedSectionsReaderUseCase.read(
            requestData.paramsHash(),
            sectionsNames
        )
    }

    override suspend fun reset() {
        configTokenUseCase.reset()
        storedSectionsDataUseCase.clearSectionsData()
    }

    companion object {
        /**
         * This is 900 seconds, which is 15 minutes.
         */
        const val DEFAULT_UPDATE_INTERVAL_SECONDS =
            15 * 60L
    }
}
