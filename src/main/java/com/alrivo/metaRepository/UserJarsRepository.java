/*
 * Routes user jar metadata requests in a cluster: a client member forwards each request as a
 * RemoteCall to some member through DistributedExecutionManager.execOnAny, while any other member
 * serves it from its own UserJarsDbOperations. The receiving member runs the nested call class,
 * which fetches the repository singleton there and repeats the same public method with that
 * member's own security token. One lazily created instance per JVM holds the database helper,
 * built from the startup map's entry for the cluster name.
 */
package com.alrivo.metaRepository;

import com.alrivo.exception.CompilationException;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.JarType;
import com.alrivo.runtime.userJars.UserDefinedJar;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserJarsRepository {
    
    private static final Logger logger = LogManager.getLogger( UserJarsRepository.class );
    /**
     * Built from the startup map when the singleton is created; null if no cluster name was
     * available then. Client members never use it.
     */
    private UserJarsDbOperations UserJarsDbObject = null;
    
    public UserJarsRepository() {
        UserJarsDbObject = UserJarsDbOperations.getUserJarsDBInstance(HazelcastSingleton.get().getMap("#startUpMap"));
    }
    
    /**
     * Holder idiom: INSTANCE is created on the first call to getInstance, and class-initialization
     * locking means concurrent first calls still build only one instance.
     */
    private static class SingletonHolder {
        private final static UserJarsRepository INSTANCE = new UserJarsRepository();
    }

    public static UserJarsRepository getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public Set<UserDefinedJar> getAllUserDefinedJars(JarType type, AuthToken authToken) {
        if (HazelcastSingleton.isClientMember()){
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new UserDefinedJarGetAllMetadata(type));
        }
        
        return UserJarsDbObject.getAllUserDefinedJars(type);
    }
    
    public UserDefinedJar queryUserDefinedJarsByUUID(UUID uuid, JarType type, AuthToken token) {
        if (HazelcastSingleton.isClientMember()){
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new UserDefinedJarQueryByUUID(uuid, type));
        }
        
        return UserJarsDbObject.getJarsByUUID(uuid, type);
    }
    
    public UserDefinedJar queryUserDefinedJarsByName(String name, JarType type, AuthToken token) {
        if (HazelcastSingleton.isClientMember()){
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new UserDefinedJarQueryByName(name, type));
        }
        
        return UserJarsDbObject.getJarsByName(name, type);
    }
    
    /**
     * Returns whether any row was deleted, either locally or as reported by the remote member.
     */
    public boolean removeUserDefinedJarByUUID(UUID uuid) {
        if (HazelcastSingleton.isClientMember()){
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new UserDefinedJarRemoveByUUID(uuid));
        }
        
        return UserJarsDbObject.removeUserJarByUUID(uuid);
    }
    
    public boolean removeUserDefinedJarByName(String name, JarType type) {
        if (HazelcastSingleton.isClientMember()){
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new UserDefinedJarRemoveByName(name, type));
        }
        
        return UserJarsDbObject.removeUserJarByName(name, type);
    }
    
    /**
     * On a non-client member, a jar with the same file name and type already on record is rejected
     * with a CompilationException rather than overwritten; otherwise store writes a copy. On a
     * client the check runs on the receiving member.
     */
    public void putUserDefinedJar(UserDefinedJar jar, AuthToken token) {
        if (HazelcastSingleton.isClientMember()){
            DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new UserDefinedJarPut(jar));
        } else { 
            if (UserJarsDbObject.getJarsByName(jar.getFileName(), jar.getType()) != null) {
                throw new CompilationException("There is already a file with the name : " + jar.getFileName() + " in the system. Unload and load again");
            } else {
                UserJarsDbObject.store(jar);
            }
        }
    }
    
    
    /**
     * Carries the requested type to the executing member and returns that member's set.
     */
    public static class UserDefinedJarGetAllMetadata implements RemoteCall<Set<UserDefinedJar>> {
        private JarType type;
        public UserDefinedJarGetAllMetadata(JarType type){
            this.type = type;
        }
        
        @Override
        public Set<UserDefinedJar> call() throws Exception {
            UserJarsRepository instance = getInstance();
            return instance.getAllUserDefinedJars(type, WASecurityManager.get().getTOKEN());
        }
    }
    
    /**
     * Carries the UUID and type; the executing member applies the OPENPROCESSOR default when type
     * is null.
     */
    public static class UserDefinedJarQueryByUUID implements RemoteCall<UserDefinedJar> {
        private UUID uuid;
        private JarType type;
        public UserDefinedJarQueryByUUID(UUID uuid, JarType type){
            this.uuid = uuid;
            this.type = type;
        }
        @Override
        public UserDefinedJar call() throws Exception {
            UserJarsRepository instance = getInstance();
            return instance.queryUserDefinedJarsByUUID(uuid, type, WASecurityManager.get().getTOKEN());
        }
    }
    
    public static class UserDefinedJarQueryByName implements RemoteCall<UserDefinedJar> {
        private String name;
        private JarType type;
        public UserDefinedJarQueryByName(String name, JarType type){
            this.name = name;
            this.type = type;
        }
        @Override
        public UserDefinedJar call() throws Exception {
            UserJarsRepository instance = getInstance();
            return instance.queryUserDefinedJarsByName(name, type, WASecurityManager.get().getTOKEN());
        }
    }
    
    /**
     * The boolean result is boxed into Boolean so it can travel back as the call's value.
     */
    public static class UserDefinedJarRemoveByUUID implements RemoteCall<Boolean> {
        private UUID uuid;
        public UserDefinedJarRemoveByUUID(UUID uuid) {
            this.uuid = uuid;
        }
        @Override
        public Boolean call() throws Exception {
            UserJarsRepository instance = getInstance();
            return instance.removeUserDefinedJarByUUID(uuid);
        }
    }
    
    public static class UserDefinedJarRemoveByName implements RemoteCall<Boolean> {
        private String name;
        private JarType type;
        public UserDefinedJarRemoveByName(String name, JarType type) {
            this.name = name;
            this.type = type;
        }
        @Override
        public Boolean call() throws Exception {
            UserJarsRepository instance = getInstance();
            return instance.removeUserDefinedJarByName(name, type);
        }
    }
    
    /**
     * Returns null because Void requires a value; a CompilationException for a duplicate name is
     * thrown out of call.
     */
    public static class UserDefinedJarPut implements RemoteCall<Void> {
        UserDefinedJar jar;
        public UserDefinedJarPut(UserDefinedJar jar){
            this.jar = jar;
        }
        @Override
        public Void call() throws Exception {
            UserJarsRepository instance = getInstance();
            instance.putUserDefinedJar(jar, WASecurityManager.get().getTOKEN());
            return null;
        }
    }
}
