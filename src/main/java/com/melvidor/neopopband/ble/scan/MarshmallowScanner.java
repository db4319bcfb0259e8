package com.melvidor.neopopband.ble.scan;

/**
 * API 23 and up scan as LollipopScanner does.
 */
class MarshmallowScanner extends LollipopScanner {
}
