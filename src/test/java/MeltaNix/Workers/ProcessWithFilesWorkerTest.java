/*
 * Checks file hashing over the socket, and CalculateHashFileProcessor on its own. The remote job
 * is suspended before file ranges are sent, and 300 ms of empty flushes show that nothing is
 * processed while suspended. After the job resumes, FlushFilesProcess returns the files in the
 * order they were sent.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Client.UnitClient;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.ProcessedFileResultType;
import Common.ProcessedFile;

import Hashing.HashType;

import MeltaNix.FileProcessors.CalculateHashFileProcessor;
import MeltaNix.UnitFixture;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessWithFilesWorkerTest {
    @Test
    void HashesFilesOverTheWire(@TempDir Path dir) throws Exception {
        UnitClient client = UnitFixture.Start(dir, 10000);
        byte[] image = new byte[10000 * 512];
        new Random(3).nextBytes(image);
        UnitFixture.Write(dir, 0, 0, image);
        // The hash is chosen by its ordinal, here SHA256.
        client.Call("StartProcessWithFiles", 1, ProcessWithFilesType.CalculateHash, new int[]{HashType.SHA256.ordinal()});
        client.Call("SuspendProcessWithFiles");
        // {size, start, count, ...}: a size with no range is dropped, the second file in two
        // fragments, the third past the end
        client.Call("SendFileRangesToProcess", new ArrayList<>(List.of(new Long[]{500L}, new Long[]{1000L, 7L, 2L},
                new Long[]{3_000_000L, 100L, 5000L, 9000L, 860L}, new Long[]{600L, 9999L, 2L})));
        Thread.sleep(300);
        assertEquals(List.of(), client.Call("FlushFilesProcess"));
        client.Call("ResumeProcessWithFiles");
        List<ProcessedFile> files = new ArrayList<>();
        for (int i = 0; i < 300 && files.size() < 3; i++) {
            Thread.sleep(10);
            files.addAll((List<ProcessedFile>) client.Call("FlushFilesProcess"));
        }
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        second.write(image, 100 * 512, 5000 * 512);
        // Only the bytes that the file's size still needs are taken from the second fragment.
        second.write(image, 9000 * 512, 3_000_000 - 5000 * 512);
        // Each file gives its first sector and its failed flag, plus a hash only when it
        // succeeded.
        List<Object> expected = List.of(7L, false, CalculateHashWorkerTest.Hex(HashType.SHA256, Arrays.copyOfRange(image, 7 * 512, 7 * 512 + 1000)),
                100L, false, CalculateHashWorkerTest.Hex(HashType.SHA256, second.toByteArray()), 9999L, true);
        List<Object> got = new ArrayList<>();
        for (ProcessedFile file : files) {
            got.addAll(List.of(file.StartSector(), file.IsFailed()));
            if (!file.IsFailed()) got.add(file.Result(ProcessedFileResultType.Hash));
        }
        assertEquals(expected, got);
        client.Call("StopWorker");
    }

    @Test
    void ProcessorStartsOverOnClearAndFreesBuffers() throws Exception {
        CopyBufferManager.Instance().Configure(1, 512, false);
        CalculateHashFileProcessor processor = new CalculateHashFileProcessor(0, HashType.MD5);
        processor.Start();
        for (int size : new int[]{3, 2}) {
            CopyBuffer buffer = CopyBufferManager.Instance().Allocate(1, this);
            buffer.Data().put(0, "abc".getBytes());
            processor.AddNewData(buffer, size);
            // AddNewData is expected to hand each buffer straight back to the pool.
            assertTrue(buffer.IsFree());
            assertEquals(CalculateHashWorkerTest.Hex(HashType.MD5, Arrays.copyOf("abc".getBytes(), size)), processor.GetResult());
            // Clear starts the hash over, so the second MD5 covers ab alone rather than abc
            // followed by ab.
            processor.Clear();
        }
    }
}
