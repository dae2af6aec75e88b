/*
 * Thin subclasses that hand a plugin with its service id, or a chart id with its value callback,
 * unchanged to the bStats Bukkit classes, so the plugin builds its metrics and charts through this
 * package.
 */
package me.lorvora.configdoctor.bstats;

import java.util.concurrent.Callable;

import org.bukkit.plugin.java.JavaPlugin;

/** bStats 统计：交给 Maven Central 上的 bstats-bukkit，打包时 org.bstats 重定位到本包下。 */
public class Metrics extends org.bstats.bukkit.Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }

    /** 饼图：每台服务器上报一个取值。 */
    public static class SimplePie extends org.bstats.charts.SimplePie {
        public SimplePie(String chartId, Callable<String> callable) {
            super(chartId, callable);
        }
    }

    /** 折线：每台服务器上报一个数值。 */
    public static class SingleLineChart extends org.bstats.charts.SingleLineChart {
        public SingleLineChart(String chartId, Callable<Integer> callable) {
            super(chartId, callable);
        }
    }
}
