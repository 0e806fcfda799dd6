% Stand-in for the NetBoost algorithm, which is outside code: it is no classifier. It reads the
% parameters and the edge list that the service wrote, and writes the three output files with
% numbers worked out from the graph's node and edge counts, its degrees and the parameters.
run(fullfile(getenv('NETBOOST_ALG_HOME'), 'src', 'matlab', 'set_parameters.m'));
fid = fopen(fname, 'r');
E = fscanf(fid, '%d', [2 Inf])';
fclose(fid);
if isempty(E)
	error('netboost: the edge list %s holds no edge', fname);
end
disp(ws_str);
N = max(E(:));
m = size(E, 1);
deg = accumarray(E(:), 1, [N 1]);
K = numel(cmd);

% one score per model: the nearer a model's index to the mean degree, the higher its score
s = 1 ./ (1 + abs((1:K)' - mean(deg)));
s = s / sum(s);
fid = fopen(fullfile(output_dir, 'classscores_target.txt'), 'w');
for k = 1:K
	fprintf(fid, '%s\t%.4f\n', cmd{k}, s(k));
end
fclose(fid);

% K by K counts of the N_training examples, off the diagonal in proportion to the graph's density
d = m / (N * N);
C = round(N_training * ((1 - d) * eye(K) + d / K));
dlmwrite(fullfile(output_dir, 'confusion.txt'), C, 'delimiter', '\t');

% iter rows of train and test loss, the test loss above the train loss by 1/Nf
t = (1:iter)';
train = d * exp(-t / iter);
dlmwrite(fullfile(output_dir, 'netboost_traintestloss.txt'), [train, train + 1 / Nf], 'delimiter', '\t', 'precision', '%.4f');
