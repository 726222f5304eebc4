package kd.taxc.tcvat.mservice.api;

/**
 * 应计引擎校验应计数据
 */
public interface EngineService {
    /**
     * 增值税应计数据
     */
    String generate(String request);
}
