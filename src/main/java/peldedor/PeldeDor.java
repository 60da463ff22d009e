package peldedor;

import peldedor.agent.AgentRegistry;
import peldedor.command.CmaespCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeldeDor implements ModInitializer {
    /**
     * This value is both the logger name and the namespace in id(), so changing it changes every
     * identifier built there.
     */
    public static final String MOD_ID = "peldedor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Saving hooks SERVER_STOPPING because it fires before SERVER_STOPPED clears the registry, so
     * agent state is still present when saveAll runs.
     */
    @Override
    public void onInitialize() {
        // 매 틱마다 등록된 에이전트들에게 tick 전달
        ServerTickEvents.END_SERVER_TICK.register(AgentRegistry::tickAll);

        // Mod 자체 명령어 등록
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) ->
                CmaespCommand.register(dispatcher));

        // 데미지 발생 직후 피해 입은 엔티티를 레지스트리에 전달
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) ->
                AgentRegistry.onEntityDamaged(entity));

        // 서버 정상 종료 직전 에이전트 상태 일괄 저장
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> AgentRegistry.saveAll(server));

        // 서버 종료 후 레지스트리 정리
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> AgentRegistry.clear());
    }

    /**
     * Every path passed here gets this mod's namespace.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
