package _u5c5

import unnamed.MountScanner

/** The "__DataHostUtils" service: the mount scanner, which the storage list reads mount points and volumes through. */
typealias DataHostUtils = MountScanner
