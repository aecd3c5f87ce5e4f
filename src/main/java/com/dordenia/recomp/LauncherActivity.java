/*
 * Drives first-time setup and launch of the game: it checks that the device is ARM64 with Vulkan,
 * finds or installs the game files, and starts DordeNiaActivity in a fresh task. Setup
 * follows one of two paths. In the first, a user-picked document tree is copied on a single worker
 * thread into a staging directory and then moved into place. In the second, the picked folder is
 * resolved to a real filesystem path and stored in RaymanSettings. Work that leaves the UI thread
 * sets the busy flag through setBusy, and every outcome clears it again. Progress, failures and a
 * timestamped log flow back to the screen through runOnUiThread.
 */
package com.dordenia.recomp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single activity that both builds the setup screen in code and owns the import pipeline. Worker
 * tasks read the File fields set in onCreate and reach the views only through runOnUiThread.
 */
public class LauncherActivity extends Activity {
    /**
     * Request code passed with the folder picker and checked again in onActivityResult, which
     * ignores results carrying any other code.
     */
    private static final int REQUEST_GAME_FOLDER = 2001;
    private static final int REQUEST_EXTERNAL_GAME_FOLDER = 2002;
    /**
     * Values for pendingInstallMode, which records the option picked in the install sheet so
     * onActivityResult can route the returned tree to copying or to direct use.
     */
    private static final int INSTALL_MODE_COPY = 1;
    private static final int INSTALL_MODE_EXTERNAL = 2;
    private static final long INSTALL_HEADROOM = 512L * 1024L * 1024L;
    /**
     * A single thread runs imports, source deletion and cleanup one after another, so two of them
     * never touch the same directories at once. It is shared by every instance, so an activity
     * recreated while a task runs queues behind that task.
     */
    private static ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * App-specific external files directory when one exists, else internal files; holds both the
     * installed copy and the staging copy, so the final move stays within one filesystem.
     */
    private File storageRoot;
    private File gameDirectory;
    /**
     * Staging target for an import in progress; it only becomes gameDirectory once default.xex is
     * confirmed inside it.
     */
    private File partialDirectory;
    /**
     * Kept in internal files rather than storageRoot, so the log is written there whichever root
     * the game uses.
     */
    private File setupLog;
    private TextView statusText;
    private TextView detailText;
    private ProgressBar progressBar;
    private Button primaryButton;
    private Button secondaryButton;
    private Button logButton;
    private CheckBox skipLauncherCheck;
    /**
     * Tree of the most recent copy import, kept so the follow-up offer to delete the original can
     * resolve its path.
     */
    private Uri lastImportSourceUri;
    private int pendingInstallMode = INSTALL_MODE_COPY;
    /**
     * While true, refreshInterface returns at once so a worker's progress screen is not replaced;
     * it is set by setBusy and cleared by every completion and failure path.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        File externalRoot = getExternalFilesDir(null);
        storageRoot = externalRoot != null ? externalRoot : getFilesDir();
        gameDirectory = new File(storageRoot, "game");
        partialDirectory = new File(storageRoot, "game-importing");
        setupLog = new File(getFilesDir(), "rayman-origins-setup.log");
        if (savedInstanceState != null) {
            pendingInstallMode = savedInstanceState.getInt("pendingInstallMode", INSTALL_MODE_COPY);
        }

        // Runs before the skip check so any leftover game task or background process is gone
        // before a new launch is scheduled.
        cleanupOldGameInstance();
        // Go straight to the game when it is configured and the user chose to skip this screen.
        if (compatibilityProblem() == null && isGameConfigured()
                && RaymanSettings.shouldSkipLauncher(this)) {
            // The launch is posted 1200 ms later, matching launchGame, and no UI is built on this
            // path. The activity removes its own task once the game task is started.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent gameIntent = new Intent(this, DordeNiaActivity.class);
                gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(gameIntent);
                finishAndRemoveTask();
            }, 1200L);
            return;
        }

        buildInterface();
        refreshInterface();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The picker's result may reach a recreated activity, which must route it the same way.
        outState.putInt("pendingInstallMode", pendingInstallMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the worker only when the activity is really finishing; a destroy for
        // recreation leaves a running task to complete. A new thread serves the next launch.
        if (isFinishing()) {
            worker.shutdownNow();
            worker = Executors.newSingleThreadExecutor();
        }
    }

    private void buildInterface() {
        int pad = dp(24);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(8, 12, 16));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // dp converts these paddings to pixels for the current density, so the layout keeps its
        // proportions across screens.
        root.setPadding(pad, dp(30), pad, dp(30));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView kicker = text("ANDROID SETUP", 13, Color.rgb(255, 184, 55));
        kicker.setGravity(Gravity.CENTER);
        root.addView(kicker, matchWrap(dp(6)));

        TextView title = text("ORIGINS RECOMP", 30, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, matchWrap(dp(10)));

        TextView description = text("Configure a pasta extraida do jogo com default.xex e arquivos .ipk. Voce pode copiar para a memoria interna do app ou usar a pasta original quando o Android permitir acesso direto.", 15, Color.rgb(205, 214, 218));
        description.setGravity(Gravity.CENTER);
        description.setLineSpacing(0f, 1.12f);
        root.addView(description, matchWrap(dp(24)));

        statusText = text("Verificando instalacao...", 20, Color.WHITE);
        statusText.setTypeface(Typeface.DEFAULT_BOLD);
        statusText.setGravity(Gravity.CENTER);
        root.addView(statusText, matchWrap(dp(8)));

        detailText = text("", 14, Color.rgb(160, 170, 176));
        detailText.setGravity(Gravity.CENTER);
        detailText.setLineSpacing(0f, 1.15f);
        root.addView(detailText, matchWrap(dp(18)));

        // Horizontal bar with max 1000; showProgress fills it from copied megabytes.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(255, 184, 55)));
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, matchFixed(dp(10), dp(18)));

        // Buttons are created once here with neutral state; refreshInterface assigns their text,
        // listener and visibility for each screen state.
        primaryButton = actionButton(true);
        secondaryButton = actionButton(false);
        logButton = actionButton(false);
        skipLauncherCheck = new CheckBox(this);
        skipLauncherCheck.setText("Pular tela inicial");
        skipLauncherCheck.setTextColor(Color.rgb(0xff, 0xe7, 0xb4));
        skipLauncherCheck.setButtonTintList(ColorStateList.valueOf(Color.rgb(255, 184, 55)));
        skipLauncherCheck.setGravity(Gravity.CENTER);
        root.addView(primaryButton, matchFixed(dp(56), dp(10)));
        root.addView(secondaryButton, matchFixed(dp(50), dp(10)));
        root.addView(logButton, matchFixed(dp(50), dp(18)));
        root.addView(skipLauncherCheck, matchWrap(dp(14)));

        TextView note = text("Requer Android 13+, ARM64, Vulkan e espaco livre suficiente para copiar os arquivos do jogo.", 12, Color.rgb(120, 132, 138));
        note.setGravity(Gravity.CENTER);
        root.addView(note, matchWrap(0));
        setContentView(scroll);
    }

    /**
     * Chooses one of three screens: unsupported device, ready to play, or setup needed. Each
     * branch resets every button it uses through setButton, which also re-enables buttons that
     * setBusy disabled.
     */
    private void refreshInterface() {
        if (busy) return;
        progressBar.setVisibility(View.GONE);

        String compatibilityProblem = compatibilityProblem();
        if (compatibilityProblem != null) {
            statusText.setText("DISPOSITIVO NAO SUPORTADO");
            detailText.setText(compatibilityProblem);
            setButton(primaryButton, "Fechar", v -> finish(), true);
            hide(secondaryButton);
            hide(logButton);
            hide(skipLauncherCheck);
            return;
        }
        if (isGameConfigured()) {
            statusText.setText("PRONTO PARA JOGAR");
            // The shown path comes from RaymanSettings, which falls back to gameDirectory; it may
            // therefore be a folder the user picked outside the app.
            File activeGameDirectory = RaymanSettings.getConfiguredGameDirectory(this, gameDirectory);
            detailText.setText(Build.MODEL + "\nArquivos: " + activeGameDirectory.getAbsolutePath());
            setButton(primaryButton, "▶  Jogar", v -> launchGame(), true);
            setButton(secondaryButton, "↻  Trocar ou reparar arquivos", v -> confirmReimport(), false);
            setButton(logButton, "☰  Ver log da instalacao", v -> showLog(), false);
            skipLauncherCheck.setVisibility(View.VISIBLE);
            // Clearing the listener before setChecked keeps the restore of the saved value from
            // firing the listener and writing the setting back.
            skipLauncherCheck.setOnCheckedChangeListener(null);
            skipLauncherCheck.setChecked(RaymanSettings.shouldSkipLauncher(this));
            skipLauncherCheck.setOnCheckedChangeListener(RaymanSettings.skipLauncherListener(this));
        } else {
            statusText.setText("CONFIGURACAO NECESSARIA");
            // Free space is measured on storageRoot because that is where a copy import writes.
            StatFs storage = new StatFs(storageRoot.getAbsolutePath());
            long available = storage.getAvailableBytes();
            detailText.setText("Escolha a pasta onde esta o default.xex do Rayman Origins.\n\nEspaco livre: " + humanBytes(available));
            setButton(primaryButton, "Instalar Origins Recomp", v -> showInstallOptions(), true);
            hide(secondaryButton);
            hide(skipLauncherCheck);
            // Without a finished install, the log button appears only if an earlier attempt left a
            // log file.
            if (setupLog.isFile()) setButton(logButton, "Ver ultimo log", v -> showLog(), false);
            else hide(logButton);
        }
    }

    private void pickGameFolder() {
        // Asks the system picker for a document tree. The grant flags request read access over the
        // whole subtree, persistable so onActivityResult can keep it beyond this session.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_GAME_FOLDER);
        } catch (ActivityNotFoundException error) {
            showFailure("Android nao conseguiu abrir o seletor de pastas.", error);
        }
    }

    /**
     * Bottom sheet offering the two install modes; each button records its mode first because the
     * picker result arrives later in onActivityResult.
     */
    private void showInstallOptions() {
        Dialog dialog = createBottomSheetDialog();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(18), dp(22), dp(22));
        content.setBackground(sheetBackground());

        TextView title = text("Instalar Origins Recomp", 20, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(title, matchWrap(dp(12)));

        Button copy = actionButton(true);
        setButton(copy, "Copiar para a memoria interna", v -> {
            dialog.dismiss();
            pendingInstallMode = INSTALL_MODE_COPY;
            pickGameFolder();
        }, true);
        Button external = actionButton(false);
        setButton(external, "Usar pasta onde o jogo ja esta", v -> {
            dialog.dismiss();
            pendingInstallMode = INSTALL_MODE_EXTERNAL;
            requestStorageAndPickExternal();
        }, false);
        content.addView(copy, matchFixed(dp(58), dp(10)));
        content.addView(external, matchFixed(dp(54), 0));
        showBottomSheet(dialog, content);
    }

    private void requestStorageAndPickExternal() {
        // Direct use needs all-files access so the native runtime can open the folder by path. If
        // it is missing, the system settings page opens, with the generic page as fallback when
        // the per-app page is unavailable.
        if (!Environment.isExternalStorageManager()) {
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                settings.setData(Uri.parse("package:" + getPackageName()));
                startActivity(settings);
            } catch (ActivityNotFoundException error) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
            Toast.makeText(this, "Ative acesso a todos os arquivos e volte para selecionar a pasta.", Toast.LENGTH_LONG).show();
        }
        // The picker is opened in both cases, so the tree is chosen right after the settings page
        // is shown.
        pickGameFolder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancellation, other request codes and results without a tree all return with no change.
        if (requestCode != REQUEST_GAME_FOLDER || resultCode != RESULT_OK || data == null
                || data.getData() == null) return;
        Uri tree = data.getData();
        try {
            // A persisted read grant lets the app reach the tree again later, for example when
            // askDeleteOriginalAfterCopy runs after the import.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Some providers do not support persistence; the current result grant is still valid.
        }
        if (pendingInstallMode == INSTALL_MODE_EXTERNAL || requestCode == REQUEST_EXTERNAL_GAME_FOLDER) {
            useExternalGameFolder(tree);
        } else {
            beginGameImport(tree);
        }
    }

    /**
     * Import sequence on the worker: clear and recreate staging, require default.xex at the top
     * level of the tree, copy everything, check again on disk, then replace gameDirectory with
     * staging. Any exception removes staging, so a half copy is never left where isGameConfigured
     * looks.
     */
    private void beginGameImport(Uri treeUri) {
        lastImportSourceUri = treeUri;
        // Called on the UI thread before the task is queued, so the busy screen is up before the
        // first progress update.
        setBusy("IMPORTANDO JOGO", "Preparando copia dos arquivos...", true);
        worker.execute(() -> {
            try {
                // Clears leftovers of an interrupted earlier import, since copyTree writes into
                // this directory without emptying it.
                deleteRecursively(partialDirectory);
                Files.createDirectories(partialDirectory.toPath());
                CopyStats stats = new CopyStats();
                if (findChild(treeUri, "default.xex") == null) {
                    throw new IOException("A pasta selecionada nao contem default.xex.");
                }
                copyTree(treeUri, partialDirectory.toPath(), stats);
                if (!isGameReady(partialDirectory.toPath())) {
                    throw new IOException("A copia terminou, mas default.xex nao foi encontrado.");
                }
                // The old install is deleted before the move, so it is already gone if the move
                // then fails.
                if (gameDirectory.exists()) deleteRecursively(gameDirectory);
                Files.move(partialDirectory.toPath(), gameDirectory.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                appendLog("Importacao concluida: " + stats.files + " arquivos, " + humanBytes(stats.bytes) + ".");
                // Completion steps touch views and the window, so they run on the UI thread. The
                // flag is cleared before refreshInterface, which would otherwise return without
                // redrawing.
                runOnUiThread(() -> {
                    busy = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Toast.makeText(this, "Arquivos importados.", Toast.LENGTH_SHORT).show();
                    refreshInterface();
                    // Called after refreshInterface so the deletion offer appears over the
                    // ready-to-play screen.
                    askDeleteOriginalAfterCopy();
                });
            } catch (Exception error) {
                try {
                    deleteRecursively(partialDirectory);
                } catch (IOException cleanupError) {
                    error.addSuppressed(cleanupError);
                }
                showFailure("Importacao parou: " + cleanMessage(error), error);
            }
        });
    }

    /**
     * Runs on the UI thread and copies nothing. The tree must hold default.xex through the
     * provider, and the path derived from it must also show default.xex through java.io.File; the
     * second check fails when the app cannot read that path directly.
     */
    private void useExternalGameFolder(Uri treeUri) {
        try {
            if (findChild(treeUri, "default.xex") == null) {
                throw new IOException("A pasta selecionada nao contem default.xex.");
            }
            String path = pathFromTreeUri(treeUri);
            if (path == null || !new File(path, "default.xex").isFile()) {
                throw new IOException("Essa pasta foi aceita pelo seletor, mas o Android nao liberou caminho direto para o runtime nativo. Use a opcao de copiar para a memoria interna.");
            }
            RaymanSettings.setExternalGamePath(this, path);
            appendLog("Uso direto configurado: " + path);
            Toast.makeText(this, "Pasta externa configurada.", Toast.LENGTH_SHORT).show();
            refreshInterface();
        } catch (Exception error) {
            showFailure("Nao foi possivel usar essa pasta diretamente: " + cleanMessage(error), error);
        }
    }

    /**
     * Offers to delete the import source only when its tree maps to an existing directory path;
     * otherwise it returns without showing anything.
     */
    private void askDeleteOriginalAfterCopy() {
        String sourcePath = pathFromTreeUri(lastImportSourceUri);
        if (sourcePath == null) return;
        File source = new File(sourcePath);
        if (!source.isDirectory()) return;
        Dialog dialog = createBottomSheetDialog();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(18), dp(22), dp(22));
        content.setBackground(sheetBackground());
        TextView title = text("Liberar espaco?", 20, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView message = text("A copia terminou. Quer apagar a pasta original usada na importacao?", 14, Color.rgb(0xff, 0xe7, 0xb4));
        content.addView(title, matchWrap(dp(8)));
        content.addView(message, matchWrap(dp(14)));
        Button delete = actionButton(true);
        setButton(delete, "Apagar pasta original", v -> {
            dialog.dismiss();
            // Passing false keeps the progress bar hidden, since a deletion reports no byte
            // counts.
            setBusy("LIMPANDO ORIGEM", "Removendo " + source.getAbsolutePath(), false);
            worker.execute(() -> {
                try {
                    // Deletes through java.io.File on the derived path, not through the document
                    // provider, so it needs direct file access to the source.
                    deleteRecursively(source);
                    runOnUiThread(() -> {
                        busy = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Toast.makeText(this, "Pasta original apagada.", Toast.LENGTH_SHORT).show();
                        refreshInterface();
                    });
                } catch (Exception error) {
                    showFailure("Nao foi possivel apagar a origem: " + cleanMessage(error), error);
                }
            });
        }, true);
        Button keep = actionButton(false);
        setButton(keep, "Manter pasta original", v -> dialog.dismiss(), false);
        content.addView(delete, matchFixed(dp(58), dp(10)));
        content.addView(keep, matchFixed(dp(54), 0));
        showBottomSheet(dialog, content);
    }

    /**
     * Resolves the document for the tree's root and copies it recursively, so target receives the
     * contents of the picked folder rather than a subfolder named after it.
     */
    private void copyTree(Uri sourceTree, Path target, CopyStats stats) throws IOException {
        Files.createDirectories(target);
        Uri rootDocument = DocumentsContract.buildDocumentUriUsingTree(
                sourceTree, DocumentsContract.getTreeDocumentId(sourceTree));
        copyDocument(rootDocument, target, stats);
    }

    /**
     * Recursive walk: a directory document becomes a directory under target and each child is
     * copied into target/child name. Anything not reported as a directory MIME type is copied as a
     * file.
     */
    private void copyDocument(Uri document, Path target, CopyStats stats) throws IOException {
        DocumentInfo info = queryDocument(document);
        if (info.directory) {
            Files.createDirectories(target);
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                    document, info.documentId);
            try (Cursor cursor = getContentResolver().query(children, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
            }, null, null, null)) {
                if (cursor == null) {
                    throw new IOException("Android nao permitiu listar uma pasta selecionada.");
                }
                while (cursor.moveToNext()) {
                    String childId = cursor.getString(0);
                    String childName = cursor.getString(1);
                    // Skips rows with no name and the dot entries, so the walk cannot loop on
                    // itself or climb to a parent.
                    if (childName == null || childName.equals(".") || childName.equals("..")) continue;
                    Uri childDocument = DocumentsContract.buildDocumentUriUsingTree(document, childId);
                    // safeName rejects any name containing a separator, which keeps every child
                    // exactly one level below its parent target. The same CopyStats object flows
                    // through the whole walk, so counts add up across all folders.
                    copyDocument(childDocument, target.resolve(safeName(childName)), stats);
                }
            }
        } else {
            copyFile(document, target, stats);
        }
    }

    /**
     * Copies one document through a sibling temp file named with the extra suffix .importing, then
     * moves it over target. The real name therefore appears only after a full read, and a failed
     * read leaves no partial file under that name.
     */
    private void copyFile(Uri sourceFile, Path target, CopyStats stats) throws IOException {
        Files.createDirectories(target.getParent());
        // For target x/data.ipk the temp file is x/data.ipk.importing.
        Path temporary = target.resolveSibling(target.getFileName().toString() + ".importing");
        try (InputStream input = getContentResolver().openInputStream(sourceFile);
             OutputStream output = Files.newOutputStream(temporary)) {
            // openInputStream can return null for some providers; the throw still leaves the temp
            // file created by newOutputStream, which the catch below removes.
            if (input == null) {
                throw new IOException("Android nao conseguiu abrir um arquivo selecionado.");
            }
            // A 256 KiB buffer; each read moves at most that much into the counters.
            byte[] buffer = new byte[256 * 1024];
            while (true) {
                int count = input.read(buffer);
                if (count < 0) break;
                output.write(buffer, 0, count);
                // Counts bytes as they are written, so a failure midway still leaves stats showing
                // what reached disk.
                stats.bytes += count;
                // Report progress roughly every 16 MiB.
                if ((stats.bytes & 0xffffffL) < count) showProgress(stats);
            }
        } catch (IOException error) {
            // Try-with-resources has already closed both streams when this catch runs, so the temp
            // file can be deleted before the error is rethrown.
            Files.deleteIfExists(temporary);
            throw error;
        }
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        ++stats.files;
        showProgress(stats);
    }

    /**
     * Looks only at the direct children of the tree root and matches names case-insensitively, so
     * DEFAULT.XEX also counts. Every failure, including a null cursor, yields null, which callers
     * treat as the file being absent.
     */
    private Uri findChild(Uri tree, String wantedName) {
        try {
            Uri root = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree));
            DocumentInfo info = queryDocument(root);
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(root, info.documentId);
            try (Cursor cursor = getContentResolver().query(children, new String[] {
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (wantedName.equalsIgnoreCase(cursor.getString(0))) {
                        return DocumentsContract.buildDocumentUriUsingTree(root, cursor.getString(1));
                    }
                }
            }
        } catch (Exception ignored) {
            // The import path produces the user-facing diagnostic.
        }
        return null;
    }

    /**
     * Reads the id and MIME type of one document. A missing cursor or an empty result is an error,
     * so a document that cannot be described stops the copy.
     */
    private DocumentInfo queryDocument(Uri document) throws IOException {
        try (Cursor cursor = getContentResolver().query(document, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE
        }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("Android nao permitiu ler a pasta selecionada.");
            }
            String id = cursor.getString(0);
            String mime = cursor.getString(1);
            return new DocumentInfo(id, DocumentsContract.Document.MIME_TYPE_DIR.equals(mime));
        }
    }

    /**
     * Copies the counters into locals first because the worker keeps changing stats after the
     * post. The UI thread then shows the values from this moment.
     */
    private void showProgress(CopyStats stats) {
        final long bytes = stats.bytes;
        final int files = stats.files;
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            // Progress is whole MiB copied, modulo 1000. At 1500 MiB the bar reads 500 of 1000, so
            // it wraps once per 1000 MiB.
            progressBar.setProgress((int) ((bytes / (1024L * 1024L)) % 1000L));
            detailText.setText("Copiados: " + humanBytes(bytes) + "\nArquivos: " + files);
        });
    }

    private void launchGame() {
        // Remove a stale game task before starting a fresh one.
        cleanupOldGameInstance();
        // The game starts in a new cleared task with no animation. The 1200 ms delay separates it
        // from the cleanup just run, and the launcher stays open behind it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(this, DordeNiaActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }, 1200L);
    }

    /**
     * Finishes every task of this app whose base or top activity is the game activity, then asks
     * to kill this package's background processes. A refused kill is logged and the launch goes
     * on.
     */
    private void cleanupOldGameInstance() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        String gameActivity = DordeNiaActivity.class.getName();
        List<ActivityManager.AppTask> appTasks = manager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTasks) {
            ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
            // Missing component names become empty strings, so the equals checks below never
            // compare with null.
            String base = info.baseActivity != null ? info.baseActivity.getClassName() : "";
            String top = info.topActivity != null ? info.topActivity.getClassName() : "";
            if (gameActivity.equals(base) || gameActivity.equals(top)) {
                appTask.finishAndRemoveTask();
            }
        }
        try {
            manager.killBackgroundProcesses(getPackageName());
        } catch (SecurityException error) {
            appendLog("Android negou killBackgroundProcesses: " + cleanMessage(error));
        }
    }

    /**
     * Confirmation dialog; only the positive button runs startOver, and Cancelar just closes it.
     */
    private void confirmReimport() {
        new AlertDialog.Builder(this)
                .setTitle("Trocar arquivos?")
                .setMessage("Isso remove a copia atual dentro deste app e deixa selecionar a pasta do jogo novamente. A pasta original nao sera alterada.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (d, w) -> startOver())
                .show();
    }

    /**
     * Removes the staging copy and the installed copy, and clears any stored external path, so
     * isGameConfigured turns false and refreshInterface shows the setup screen again.
     */
    private void startOver() {
        setBusy("LIMPANDO", "Removendo a copia interna...", false);
        worker.execute(() -> {
            try {
                deleteRecursively(partialDirectory);
                deleteRecursively(gameDirectory);
                RaymanSettings.clearExternalGamePath(this);
                runOnUiThread(() -> {
                    busy = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    refreshInterface();
                });
            } catch (Exception error) {
                showFailure("Limpeza parou: " + cleanMessage(error), error);
            }
        });
    }

    /**
     * A directory counts as an installed game exactly when default.xex is a regular file directly
     * inside it.
     */
    private boolean isGameReady(Path directory) {
        return Files.isRegularFile(directory.resolve("default.xex"));
    }

    /**
     * True if either the internal copy or the directory configured in RaymanSettings holds
     * default.xex.
     */
    private boolean isGameConfigured() {
        return isGameReady(gameDirectory.toPath())
                || isGameReady(RaymanSettings.getConfiguredGameDirectory(
                        this, gameDirectory).toPath());
    }

    /**
     * Maps a tree document id of the form volume:relative to a filesystem path. "primary:Games/X"
     * becomes the external storage directory plus Games/X; any other volume id V becomes
     * /storage/V with the relative part appended when there is one. Any parsing failure gives
     * null.
     */
    private String pathFromTreeUri(Uri treeUri) {
        if (treeUri == null) return null;
        try {
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            // The limit of 2 splits only at the first colon, so colons later in the relative part
            // are kept.
            String[] parts = documentId.split(":", 2);
            if (parts.length == 0) return null;
            String volume = parts[0];
            String relative = parts.length > 1 ? parts[1] : "";
            final File base;
            if ("primary".equalsIgnoreCase(volume)) {
                base = new File(Environment.getExternalStorageDirectory(), relative);
            } else {
                base = new File("/storage/" + volume);
                if (!relative.isEmpty()) {
                    return new File(base, relative).getAbsolutePath();
                }
            }
            return base.getAbsolutePath();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a message naming the first unmet requirement, or null when the device is supported;
     * callers use null as the go signal.
     */
    private String compatibilityProblem() {
        boolean arm64 = false;
        // Any supported ABI counts, so a device listing arm64-v8a alongside 32-bit ABIs passes.
        for (String abi : Build.SUPPORTED_ABIS) arm64 |= abi.equals("arm64-v8a");
        if (!arm64) return "Este build requer Android ARM64.";
        PackageManager pm = getPackageManager();
        // Called without a version argument, this asks only whether the device reports any Vulkan
        // hardware level.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL)) {
            return "Este dispositivo nao reporta suporte Vulkan suficiente.";
        }
        return null;
    }

    /**
     * Must run on the UI thread. It blocks refreshInterface through busy, keeps the screen on
     * during long copies, and disables the three main buttons until a refresh re-enables them.
     */
    private void setBusy(String status, String detail, boolean showProgress) {
        busy = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        statusText.setText(status);
        detailText.setText(detail);
        progressBar.setProgress(0);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        primaryButton.setEnabled(false);
        secondaryButton.setEnabled(false);
        logButton.setEnabled(false);
    }

    /**
     * Callable from the worker: the log write happens on the calling thread and all view work is
     * posted to the UI thread. Pressing OK calls refreshInterface after busy has been cleared.
     */
    private void showFailure(String reason, Exception error) {
        appendLog(reason + "\n" + stackTrace(error));
        runOnUiThread(() -> {
            busy = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressBar.setVisibility(View.GONE);
            new AlertDialog.Builder(this)
                    .setTitle("Configuracao precisa de atencao")
                    .setMessage(reason + "\n\nA pasta original nao foi alterada.")
                    .setPositiveButton("OK", (d, w) -> refreshInterface())
                    .show();
        });
    }

    /**
     * Reads the whole log as UTF-8 into one dialog; a read error shows that error's message
     * instead.
     */
    private void showLog() {
        String message;
        try {
            message = setupLog.isFile()
                    ? new String(Files.readAllBytes(setupLog.toPath()), StandardCharsets.UTF_8)
                    : "Nenhum log de configuracao foi escrito ainda.";
        } catch (IOException error) {
            message = cleanMessage(error);
        }
        new AlertDialog.Builder(this)
                .setTitle("Log de configuracao")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Synchronized because both the worker and the UI thread append. Each entry opens the file in
     * append mode and starts with a date and time stamp, where %<tT reuses the same timestamp
     * argument.
     */
    private synchronized void appendLog(String message) {
        try (FileWriter writer = new FileWriter(setupLog, true)) {
            writer.write(String.format(Locale.US, "\n[%tF %<tT] %s\n",
                    System.currentTimeMillis(), message));
        } catch (IOException ignored) {
            // Logging must never hide the setup problem.
        }
    }

    /**
     * Deletes depth first so each directory is empty when deleted. listFiles returns null for
     * plain files, which stops the recursion, and a missing path is treated as already done.
     */
    private static void deleteRecursively(File path) throws IOException {
        if (!path.exists()) return;
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        // A failed delete counts as an error only if the path still exists, so something removed
        // meanwhile is accepted.
        if (!path.delete() && path.exists()) {
            throw new IOException("Nao foi possivel remover " + path.getAbsolutePath());
        }
    }

    /**
     * Rejects names containing either kind of separator, so a provider-supplied name cannot place
     * a file outside its parent target directory.
     */
    private static String safeName(String name) throws IOException {
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IOException("Nome de arquivo invalido: " + name);
        }
        return name;
    }

    private Button actionButton(boolean primary) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setBackground(buttonBackground(primary));
        return button;
    }

    /**
     * Resets every property that the other screen states or setBusy may have changed, so reusing a
     * button leaves nothing from its previous role.
     */
    private void setButton(Button button, String text, View.OnClickListener listener, boolean primary) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setBackground(buttonBackground(primary));
        // Removing the state list animator drops the default press elevation, so the custom
        // background is drawn without a shadow.
        button.setStateListAnimator(null);
    }

    /**
     * A full-screen translucent dialog; showBottomSheet supplies the dimmed backdrop and the
     * slide-in panel.
     */
    private Dialog createBottomSheetDialog() {
        return new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Places content at the bottom of a dimmed full-screen backdrop and starts it one screen
     * height below view. Once shown and laid out, it resets to its own height and slides up to 0
     * over 240 ms.
     */
    private void showBottomSheet(Dialog dialog, LinearLayout content) {
        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(Color.argb(0x76, 0, 0, 0));
        scrim.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Pushes the panel off screen before the first frame, so it never appears in place before
        // the animation starts.
        content.setTranslationY(getResources().getDisplayMetrics().heightPixels);
        dialog.setContentView(scrim);
        dialog.setOnShowListener(shown -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.getWindow().getAttributes().setBlurBehindRadius(34);
            }
            // Posting waits for layout, so getHeight returns the measured panel height rather than
            // 0.
            content.post(() -> {
                content.setTranslationY(content.getHeight());
                content.animate().translationY(0).setDuration(240)
                        .setInterpolator(new DecelerateInterpolator()).start();
            });
        });
        dialog.show();
    }

    private GradientDrawable sheetBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(0xe0, 0x12, 0x16, 0x16));
        float radius = dp(24);
        // The eight values are x and y radii for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded.
        drawable.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        drawable.setStroke(dp(1), Color.argb(110, 255, 184, 55));
        return drawable;
    }

    private GradientDrawable buttonBackground(boolean primary) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primary ? Color.rgb(255, 184, 55) : Color.rgb(82, 36, 24));
        drawable.setCornerRadius(dp(18));
        drawable.setStroke(dp(1), primary ? Color.rgb(255, 226, 124) : Color.rgb(170, 78, 42));
        return drawable;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap(int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottomMargin;
        return params;
    }

    private LinearLayout.LayoutParams matchFixed(int height, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.75, dp(24) is 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Divides by 1024 until below 1024 or the TB unit is reached, with one decimal from 10 upward
     * and two below. 1536 gives 1.50 KB; 15,728,640 gives 15.0 MB.
     */
    private static String humanBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            ++unit;
        }
        return String.format(Locale.US, value >= 10 ? "%.1f %s" : "%.2f %s", value, units[unit]);
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank, so
     * dialogs never show an empty reason.
     */
    private static String cleanMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Renders the full stack trace, including causes and suppressed exceptions, as text for the
     * setup log.
     */
    private static String stackTrace(Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Running totals shared by reference across the whole recursive copy, written by the worker
     * and read by showProgress.
     */
    private static final class CopyStats {
        long bytes;
        int files;
    }

    /**
     * The id needed to list a document's children, plus whether its MIME type is the directory
     * type.
     */
    private static final class DocumentInfo {
        final String documentId;
        final boolean directory;
        DocumentInfo(String documentId, boolean directory) {
            this.documentId = documentId;
            this.directory = directory;
        }
    }
}
