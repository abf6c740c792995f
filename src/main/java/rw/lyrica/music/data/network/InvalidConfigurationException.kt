package rw.lyrica.music.data.network

/**
 * Thrown when a service address is blank or not https; the message is shown to the user as is.
 */
class InvalidConfigurationException :
    Exception("The Lyrica service is not configured for this Android build.")
