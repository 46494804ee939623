// Run by pom.xml (maven-scripting-plugin, phase validate) before Maven resolves app.xml's dependencies:
// Maven puts no AAR on a class path, and androidx poms name AARs as jars and pin clashing exact ranges.
// 1. collects app.xml's raw dependency graph and pins the highest version of each artifact;
// 2. writes each AAR's classes.jar into the local repository as a jar and adds it as a dependency;
// 3. runs aapt on the app's res and the AARs' res: target/resources.ap_, and R classes for the AARs
//    (the app keeps its hand-written R);
// 4. writes Robolectric's test_config.properties pointing at the manifest and resources.
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import java.util.zip.ZipFile

def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
if (!new File(frameworkRes).isFile()) throw new IllegalStateException('needs: apt-get install aapt android-framework-res')
def session = project.class.classLoader.loadClass('org.apache.maven.plugin.internal.DefaultLegacySupport')
        .getConstructor().newInstance().session
RepositorySystem system = session.container.lookup(RepositorySystem)
def rss = new DefaultRepositorySystemSession(session.repositorySession)
rss.setDependencyGraphTransformer(null)
def lrm = session.repositorySession.localRepositoryManager
def aDep = { d -> new org.eclipse.aether.graph.Dependency(new DefaultArtifact(d.groupId, d.artifactId, '', d.type, d.version), d.scope) }
def mDep = { g, a, v, type, scope ->
    def d = new org.apache.maven.model.Dependency(); d.groupId = g; d.artifactId = a; d.version = v; d.type = type
    if (scope) d.scope = scope; d }

def p = session.projects.find { it.packaging != 'pom' }
def repos = p.remoteProjectRepositories
def resolve = { g, a, ext, v -> system.resolveArtifact(rss, new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), repos, null)).artifact.file }
def req = new CollectRequest(); req.setRepositories(repos)
p.dependencies.each { req.addDependency(aDep(it)) }
p.dependencyManagement?.dependencies?.each { req.addManagedDependency(aDep(it)) }
def best = [:], isAar = [:], mainUse = [:], seen = new HashSet(), visit
visit = { node, boolean test ->
    if (!seen.add(System.identityHashCode(node) + ':' + test)) return
    def a = node.artifact, key = a.groupId + ':' + a.artifactId
    if (best[key] == null || new ComparableVersion(a.version) > new ComparableVersion(best[key])) best[key] = a.version
    if (a.extension == 'aar') isAar[key] = true
    if (!test) mainUse[key] = true
    node.children.each { visit(it, test) }
}
system.collectDependencies(rss, req).root.children.each { visit(it, it.dependency.scope == 'test') }

def target = new File(p.build.directory)
new File(target, 'aar').deleteDir()
def direct = p.dependencies.collect { it.groupId + ':' + it.artifactId + ':' + it.type }.toSet()
def resDirs = [], pkgs = [] as LinkedHashSet
best.each { key, v ->
    def (g, a) = key.split(':')
    ['jar', 'aar'].each { p.model.dependencyManagement.addDependency(mDep(g, a, v, it, null)) }
    if (!isAar[key] && !(resolve(g, a, 'pom', v).text =~ /<packaging>aar<\/packaging>/)) return
    def shim = new File(lrm.repository.basedir, lrm.getPathForLocalArtifact(new DefaultArtifact(g, a, '', 'jar', v)))
    def dir = new File(target, "aar/${g}_${a}")
    new ZipFile(resolve(g, a, 'aar', v)).withCloseable { zip ->
        if (!shim.exists()) {
            shim.parentFile.mkdirs()
            def tmp = new File(shim.path + '.tmp'), cj = zip.getEntry('classes.jar')
            if (cj != null) tmp.withOutputStream { it << zip.getInputStream(cj) }
            else new java.util.jar.JarOutputStream(new FileOutputStream(tmp)).close()
            tmp.renameTo(shim)
        }
        zip.entries().findAll { !it.directory && (it.name.startsWith('res/') || it.name in ['R.txt', 'AndroidManifest.xml']) }.each { e ->
            def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { it << zip.getInputStream(e) }
            if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) {   // aapt v1 and the API 29 framework-res.apk
                f.text = f.text.replaceAll(/<id\s+name=/, '<item type="id" name=').replace('</id>', '</item>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            }
        }
    }
    if (!direct.contains(key + ':jar')) p.dependencies.add(mDep(g, a, v, 'jar', mainUse[key] ? 'compile' : 'test'))
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    def m = new File(dir, 'R.txt').with { it.length() > 0 ? new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/ : null }
    if (m?.find()) pkgs << m.group(1)
}

def manifest = new File(p.basedir, 'src/main/AndroidManifest.xml')
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
def gen = new File(target, 'generated-sources/aar-r'); gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path, '-I', frameworkRes,
           '-S', new File(p.basedir, 'src/main/res').path] + resDirs.collectMany { ['-S', it.path] } +
          ['-F', apk.path, '-J', gen.path, '--extra-packages', pkgs.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + out)
new File(gen, appPkg.replace('.', '/') + '/R.java').delete()
p.addCompileSourceRoot(gen.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=${appPkg}\n"
