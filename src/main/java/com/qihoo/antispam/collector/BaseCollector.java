package com.qihoo.antispam.collector;

/**
 * 采集器基类: the sensor, rotation and cell collectors that DeviceCollector holds.
 */
public class BaseCollector {
}
