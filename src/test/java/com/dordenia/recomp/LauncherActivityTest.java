/*
 * Drives LauncherActivity under Robolectric through what it shows, its texts, sheets, dialogs and
 * toasts, and through the files it writes. The tests cover the refusal of unsupported phones, the
 * setup screen, both install modes, a failed import and two imports that overlap. They also cover
 * play and skip-launcher starts of DordeNiaActivity, and the cleanup when files are changed.
 * Folder choices go through pick, which returns an ExternalStorageDocuments tree uri for a real
 * directory on Robolectric's external storage, the way the system picker would. Work that the
 * launcher puts on its worker is awaited with Screens.finishWork or awaitWorker, and main-looper
 * posts are run with Screens.idle.
 */
package com.dordenia.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same external files root that the launcher installs into; the game lands in its "game"
     * folder.
     */
    private final File storageRoot = context.getExternalFilesDir(null);
    private final File gameDirectory = new File(storageRoot, "game");
    /**
     * The setup log sits in the internal files dir, next to the runtime log.
     */
    private final File setupLog = new File(context.getFilesDir(), "rayman-origins-setup.log");

    @Test
    public void unsupportedPhoneSaysWhyAndCloses() {
        // Robolectric's own phone has no ARM64 ABI.
        LauncherActivity launcher = start();
        List<String> texts = Screens.texts(screen(launcher));
        assertTrue(texts.contains("DISPOSITIVO NAO SUPORTADO"));
        assertTrue(texts.contains("Este build requer Android ARM64."));
        // The skip option is left off the unsupported screen.
        assertFalse(texts.contains("Pular tela inicial"));
        Screens.click(screen(launcher), "Fechar");
        assertTrue(launcher.isFinishing());

        // With an ARM64 ABI reported, the ABI check passes and the screen moves on to the Vulkan
        // refusal.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        assertTrue(Screens.texts(screen(start()))
                .contains("Este dispositivo nao reporta suporte Vulkan suficiente."));
    }

    @Test
    public void setupScreenShowsFreeSpaceAndOffersBothInstallModes() {
        SupportedPhone.install();
        // The shown free space matches the 384 available blocks times the shadow's 4096-byte
        // blocks: 1,572,864 bytes, which is 1.50 MB in 1024-based units; the 400 free blocks would
        // have given 1.56.
        ShadowStatFs.registerStats(storageRoot, 1000, 400, 384);
        LauncherActivity launcher = start();
        List<String> texts = Screens.texts(screen(launcher));
        assertTrue(texts.contains("CONFIGURACAO NECESSARIA"));
        assertTrue(texts.contains("Escolha a pasta onde esta o default.xex do Rayman Origins.\n\n"
                + "Espaco livre: 1.50 MB"));
        // No setup log exists yet, so the log button is hidden.
        assertFalse(texts.contains("Ver ultimo log"));
        assertFalse(texts.contains("Pular tela inicial"));

        Screens.click(screen(launcher), "Instalar Origins Recomp");
        List<String> sheet = Screens.texts(latestSheet());
        assertTrue(sheet.contains("Copiar para a memoria interna"));
        assertTrue(sheet.contains("Usar pasta onde o jogo ja esta"));
    }

    @Test
    public void copyImportInstallsTheGameAndCanKeepTheOriginal() throws Exception {
        SupportedPhone.install();
        File source = gameFolder("default.xex");
        LauncherActivity launcher = start();
        startCopyImport(launcher, source);
        // Only the worker is waited for here, so the main-looper posts the copy made are still
        // queued.
        Screens.awaitWorker(launcher);
        // The first thing the copy posts to the screen is its progress.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Screens.texts(screen(launcher)).stream().anyMatch(text -> text.startsWith("Copiados: ")));
        // Idling runs the remaining posts: the toast, the ready screen and the sheet about the
        // source folder.
        Screens.idle();

        assertEquals("xex", read(new File(gameDirectory, "default.xex")));
        assertEquals("ipk", read(new File(gameDirectory, "data/world.ipk")));
        // A successful import leaves no game-importing folder behind.
        assertFalse(new File(storageRoot, "game-importing").exists());
        // Two files of three bytes each, "xex" and "ipk", make 6 B.
        assertTrue(read(setupLog).contains("Importacao concluida: 2 arquivos, 6 B."));
        assertEquals("Arquivos importados.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.texts(screen(launcher)).contains("PRONTO PARA JOGAR"));

        // After a copy the launcher offers to delete the source folder.
        assertTrue(Screens.texts(latestSheet()).contains("Liberar espaco?"));
        Screens.click(latestSheet(), "Manter pasta original");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(source, "default.xex").isFile());
    }

    @Test
    public void afterACopyTheOriginalCanBeDeleted() throws Exception {
        SupportedPhone.install();
        File source = gameFolder("default.xex");
        LauncherActivity launcher = start();
        copyImport(launcher, source);
        // The deletion runs on the worker, so the test waits for it before checking the folder.
        Screens.click(latestSheet(), "Apagar pasta original");
        Screens.finishWork(launcher);
        assertFalse(source.exists());
        assertEquals("Pasta original apagada.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(gameDirectory, "default.xex").isFile());
    }

    @Test
    public void anImportStartedAfterTheScreenRotatesWaitsForTheOneStillRunning() throws Exception {
        SupportedPhone.install();
        // The first folder's default.xex is a pipe: its copy runs until the test writes into it.
        File slow = new File(Environment.getExternalStorageDirectory(), "Games/Slow");
        Files.createDirectories(slow.toPath());
        File pipe = new File(slow, "default.xex");
        // A FIFO needs a Unix host; reading it blocks until a writer opens it, so the first copy
        // cannot finish yet.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start().waitFor());
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity first = controller.get();
        startCopyImport(first, slow);

        // Recreating stands in for a rotation, and the first instance's import keeps running on
        // its worker.
        controller.recreate();
        LauncherActivity rotated = controller.get();
        startCopyImport(rotated, gameFolder("default.xex"));
        // A no-op queued on the rotated launcher's worker cannot run within 500 ms, so that worker
        // is still busy with the second import, which is waiting on the first.
        ExecutorService worker = ReflectionHelpers.getField(rotated, "worker");
        Future<?> secondImport = worker.submit(() -> { });
        assertThrows(TimeoutException.class, () -> secondImport.get(500, TimeUnit.MILLISECONDS));

        // Writing and closing the pipe lets the first copy read "slow" and reach the end of the
        // file.
        Files.writeString(pipe.toPath(), "slow");
        Screens.finishWork(first);
        Screens.finishWork(rotated);
        // The second import ran after the first one, so its "xex" is what remains.
        assertEquals("xex", read(new File(gameDirectory, "default.xex")));
        String log = read(setupLog);
        assertFalse(log.contains("Importacao parou"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: both imports completed and neither stopped.
        assertEquals(2, log.split("Importacao concluida", -1).length - 1);
    }

    @Test
    public void treeWithoutTheGameFailsInstallsNothingAndLeavesALog() throws Exception {
        SupportedPhone.install();
        LauncherActivity launcher = start();
        // Passing null leaves default.xex out of the folder, so the import must refuse it.
        copyImport(launcher, gameFolder(null));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(failure).getMessage().toString()
                .startsWith("Importacao parou: A pasta selecionada nao contem default.xex."));
        // A failed import installs nothing and leaves no staging folder.
        assertFalse(gameDirectory.exists());
        assertFalse(new File(storageRoot, "game-importing").exists());

        // After the dialog closes, the setup screen offers the log, which holds the same message.
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Screens.click(screen(launcher), "Ver ultimo log");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Importacao parou: A pasta selecionada nao contem default.xex."));
    }

    @Test
    public void folderIsUsedInPlaceAfterAskingForAllFilesAccess() {
        SupportedPhone.install();
        File source = gameFolder("default.xex");
        LauncherActivity launcher = start();
        // Use in place first sends the user to all-files access and then opens the picker.
        useInPlace(launcher, source);
        // The latest start comes first: the picker, then the settings page opened before it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(launcher).getNextStartedActivity().getAction());
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.dordenia.recomp", settings.getDataString());

        // Using the folder in place stores its path and copies nothing, so the game folder stays
        // absent.
        assertEquals(source.getAbsolutePath(), RaymanSettings.load(context).externalGamePath);
        assertEquals("Pasta externa configurada.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.texts(screen(launcher))
                .contains(Build.MODEL + "\nArquivos: " + source.getAbsolutePath()));
        assertFalse(gameDirectory.exists());
    }

    @Test
    public void folderWhosePathTheAppCannotReadIsRefused() {
        SupportedPhone.install();
        // The provider matches DEFAULT.XEX without case; the path check on disk does not.
        File source = gameFolder("DEFAULT.XEX");
        LauncherActivity launcher = start();
        useInPlace(launcher, source);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("o Android nao liberou caminho direto para o runtime nativo"));
        // A refused folder is not stored; the path stays empty.
        assertEquals("", RaymanSettings.load(context).externalGamePath);
    }

    @Test
    public void playEndsTheStaleGameTaskAndStartsTheGameInAFreshTask() throws Exception {
        SupportedPhone.install();
        installGame();
        LauncherActivity launcher = start();
        // A recent task topped by DordeNiaActivity stands for a game still running from an earlier
        // launch.
        ActivityManager.AppTask stale = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(context, DordeNiaActivity.class);
        shadowOf(stale).setTaskInfo(info);
        shadowOf(context.getSystemService(ActivityManager.class)).setAppTasks(List.of(stale));

        // Play ends that task at once but starts the game only later: nothing has started right
        // away, and the start shows up after 1200 ms of main-looper time.
        Screens.click(screen(launcher), "▶  Jogar");
        assertTrue(shadowOf(stale).isFinishedAndRemoved());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DordeNiaActivity.class.getName(), game.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK puts the game in a fresh task.
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(fresh, game.getFlags() & fresh);

        // Starting the game from that intent passes the installed copy as its data root.
        Robolectric.buildActivity(DordeNiaActivity.class, game).setup();
        assertTrue(Files.readAllLines(new File(context.getFilesDir(), "rayman-origins-runtime.log")
                .toPath()).contains("--game_data_root=" + gameDirectory.getAbsolutePath()));
    }

    @Test
    public void skipLauncherGoesStraightToTheGameUnlessTheTomlSaysOtherwise() throws Exception {
        SupportedPhone.install();
        installGame();
        // Ticking the skip checkbox saves skipLauncher at once.
        Screens.click(screen(start()), "Pular tela inicial");
        assertTrue(RaymanSettings.load(context).skipLauncher);

        LauncherActivity skipped = start();
        // With skip saved the launcher shows no text, starts the game after the delay and finishes
        // itself.
        assertTrue(Screens.texts(screen(skipped)).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(DordeNiaActivity.class.getName(),
                shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skipped.isFinishing());

        // The toml in the internal files dir overrides the saved skip, so the launcher shows again
        // with the checkbox cleared.
        Files.writeString(new File(context.getFilesDir(), "rayman_origins.android.toml").toPath(),
                "rayman_android_skip_launcher = false\n");
        View shown = screen(start());
        assertTrue(Screens.texts(shown).contains("PRONTO PARA JOGAR"));
        assertFalse(Screens.visible(shown, CheckBox.class).get(0).isChecked());
    }

    @Test
    public void setupLogSaysWhenNothingWasWritten() throws Exception {
        SupportedPhone.install();
        installGame();
        Screens.click(screen(start()), "☰  Ver log da instalacao");
        // The log button works even before any setup log file exists.
        assertEquals("Nenhum log de configuracao foi escrito ainda.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void changingFilesRemovesTheCopyAndTheStoredFolderButNotTheOriginal() throws Exception {
        SupportedPhone.install();
        installGame();
        File source = gameFolder("default.xex");
        // Both a copy and a stored external path are present, so the cleanup has to remove both
        // while leaving the source alone.
        RaymanSettings.setExternalGamePath(context, source.getAbsolutePath());
        LauncherActivity launcher = start();
        Screens.click(screen(launcher), "↻  Trocar ou reparar arquivos");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trocar arquivos?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog posts its click; once run, the cleanup is on the worker.
        Screens.idle();
        Screens.finishWork(launcher);

        assertTrue(Screens.texts(screen(launcher)).contains("CONFIGURACAO NECESSARIA"));
        assertFalse(gameDirectory.exists());
        assertEquals("", RaymanSettings.load(context).externalGamePath);
        assertTrue(new File(source, "default.xex").isFile());
    }

    private static LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View latestSheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * A folder on the phone's storage with the game's main file under the given name (none when
     * null) and an .ipk in a subfolder.
     */
    private static File gameFolder(String xexName) {
        // Every call uses the same folder, so a second call writes over the same files.
        File folder = new File(Environment.getExternalStorageDirectory(), "Games/Origins");
        try {
            Files.createDirectories(new File(folder, "data").toPath());
            if (xexName != null) Files.writeString(new File(folder, xexName).toPath(), "xex");
            Files.writeString(new File(folder, "data/world.ipk").toPath(), "ipk");
        } catch (IOException error) {
            // Rethrown unchecked, so tests without a throws clause can call this helper.
            throw new AssertionError(error);
        }
        return folder;
    }

    private void installGame() throws Exception {
        Files.createDirectories(gameDirectory.toPath());
        Files.writeString(new File(gameDirectory, "default.xex").toPath(), "xex");
    }

    /**
     * Hands the folder back to the launcher as the system's folder picker does.
     */
    private static void pick(LauncherActivity launcher, File folder) {
        // The picker is the latest activity started for a result, and it must be a document-tree
        // request.
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result goes to the launcher's onActivityResult with the folder's tree uri as its
        // data.
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(ExternalStorageDocuments.treeUri(folder)));
        Screens.idle();
    }

    /**
     * Picks the copy mode and hands the folder back; the import then runs on the worker.
     */
    private static void startCopyImport(LauncherActivity launcher, File source) {
        Screens.click(screen(launcher), "Instalar Origins Recomp");
        Screens.click(latestSheet(), "Copiar para a memoria interna");
        // Nothing is awaited here, so callers decide when the worker's import finishes.
        pick(launcher, source);
    }

    private static void copyImport(LauncherActivity launcher, File source) throws Exception {
        startCopyImport(launcher, source);
        Screens.finishWork(launcher);
    }

    private static void useInPlace(LauncherActivity launcher, File source) {
        Screens.click(screen(launcher), "Instalar Origins Recomp");
        Screens.click(latestSheet(), "Usar pasta onde o jogo ja esta");
        // The all-files hint is shown as a toast before the picker comes back.
        assertEquals("Ative acesso a todos os arquivos e volte para selecionar a pasta.",
                ShadowToast.getTextOfLatestToast());
        pick(launcher, source);
    }

    private static String read(File file) throws Exception {
        // Game files here are written as UTF-8 text, so they read back as the same strings.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
