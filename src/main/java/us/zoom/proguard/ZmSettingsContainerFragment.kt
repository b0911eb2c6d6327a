package us.zoom.proguard

/**
 * The tablet settings container is the one container, ContainerDialogFragment.
 */
typealias ZmSettingsContainerFragment = ContainerDialogFragment
