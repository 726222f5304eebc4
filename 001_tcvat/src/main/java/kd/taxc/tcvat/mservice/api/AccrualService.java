package kd.taxc.tcvat.mservice.api;

public interface AccrualService {

    /**
     * 应计核算
     *
     * @param request 请求
     * @return EngineResponse 的 json
     */
    String generate(String request);
}
