/*
 * Wires the config stack for one carrier. A single ConfigStorageRepository, built from the
 * key-value storage, the carrier name and Gson, is shared by the token, settings, section-data,
 * version and meta use cases, so they all see the same stored state. Token fetching and
 * section-version loading both go through the partner API. The resulting CarrierConfig gets the
 * fetcher for loading, the reader for reads, and the token and data use cases for reset.
 */
package unified.vpn.sdk

import com.google.gson.Gson

internal class CarrierConfigFactory {

    companion object {
        /**
         * One logger tagged "CarrierConfig" is shared by every config this factory builds.
         */
        private val logger = Logger.create("CarrierConfig")

        fun create(
            gson: Gson,
            tokenRepository: AccessTokenProvider,
            keyValueStorage: KeyValueStorage,
            api: PartnerApi,
            carrier: String,
        ): Config {
            val configurationStorageRepository = ConfigStorageRepository(keyValueStorage, carrier, gson)
            val configTokenUseCase = ConfigTokenUseCase(configurationStorageRepository)
            val tokenFetchUseCase = TokenFetchUseCase(api, tokenRepository, configurationStorageRepository)
            val validTokenUseCase = ValidTokenUseCase(configTokenUseCase, tokenFetchUseCase)
            val sectionVersionLoaderUseCase = SectionVersionLoaderUseCase(api)
            val sectionsFetcherUseCase = SectionsFetcherUseCase(sectionVersionLoaderUseCase, configurationStorageRepository)
            val storedSectionsVersionUseCase = StoredSectionsVersionUseCase(configurationStorageRepository)
            // This same instance goes to the fetcher, the reader and CarrierConfig, so reset
            // clears exactly the data that fetch stores and reads.
            val storedSectionDataUseCase = StoredSectionsDataUseCase(configurationStorageRepository)
            val storedSectionsMetaUseCase = StoredSectionsMetaUseCase(configurationStorageRepository)
            val configDataLoaderUseCase = ConfigDataLoaderUseCase(logger, validTokenUseCase, api)
            val storedSectionsReaderUseCase = StoredSectionsReaderUseCase(storedSectionDataUseCase, storedSectionsMetaUseCase)
            val configSettingsUseCase = ConfigSettingsUseCase(configurationStorageRepository)

            val configFetcherUseCase = ConfigFetcherUseCase(
                logger,
                configSettingsUseCase,
                configDataLoaderUseCase,
                sectionsFetcherUseCase,
                storedSectionDataUseCase,
                storedSectionsVersionUseCase,
                storedSectionsMetaUseCase,
                TimeProvider.DEFAULT
            )

            return CarrierConfig(
                logger,
                configTokenUseCase,
                configFetcherUseCase,
                storedSectionsReaderUseCase,
                storedSectionDataUseCase
            )
        }
    }
}
